package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.config.ConfigParser;
import app.json.JsonMap;
import app.json.JsonParser;
import app.queue.RouterConnection;
import com.garlevan.android.tikapp.activities.StatusListener;

import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.router.RouterData;
import standin.router.RouterStandIn;

/** An enum's values: its own from the definition, the rest named by the objects the router holds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ValueSetTest {

    @Test
    public void valuesComeFromTheDefinitionAndTheRoutersStore() throws Exception {
        RouterStandIn router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        int port = router.start(0);
        RouterConnection connection = RouterConnection.create("127.0.0.1:" + port, (byte) 6, new StatusListener());
        Context context = RuntimeEnvironment.getApplication();
        try {
            assertTrue(connection.connect(context));
            assertFalse(connection.login("admin", "admin-pass", context).isError());
            ConfigParser.handler = connection;
            CountDownLatch loaded = new CountDownLatch(1);
            connection.getFileSync().setListener(store -> loaded.countDown());

            ValueSet values = ConfigParser.MapReader.readSlotDef(
                    (JsonMap) JsonParser.parse("{\"path\": [20, 0], \"map\": {\"0\": \"none\"}}"));
            assertEquals("none", values.getValue(0));
            // the first look at the store loads the path's objects from the router
            values.getValueOrDefault(2, "");
            assertTrue(loaded.await(5, TimeUnit.SECONDS));
            assertEquals("ether2", values.getValueOrDefault(2, ""));
            assertEquals(Integer.valueOf(3), values.findKeyByValue("wlan1"));
            assertEquals(5, values.collectValues().size());
        } finally {
            ConfigParser.handler = null;
            connection.close();
            router.stop();
        }
    }
}
