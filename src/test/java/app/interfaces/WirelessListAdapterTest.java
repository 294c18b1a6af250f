package app.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.config.ConfigParser;
import app.json.JsonMap;
import app.json.JsonParser;
import app.files.QuickFilterFragment;
import app.menu.ConfigGroup;
import app.queue.RouterConnection;
import com.garlevan.android.tikapp.activities.StatusListener;

import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.router.RouterData;
import standin.router.RouterStandIn;

/** A query of the query screen run against the router stand-in (stubs/router) on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WirelessListAdapterTest {
    // a query on the interfaces with its default command, run once (no autorefresh); its columns
    private static final String QUERY = "{\"name\": \"Tools\", \"c\": [{\"name\": \"Scan\", \"title\": \"Interface Scan\","
            + " \"type\": \"query\", \"path\": [20, 0], \"c\": ["
            + "{\"name\": \"name\", \"type\": \"string\", \"id\": \"sFE04F0\", \"width\": 12},"
            + "{\"name\": \"mtu\", \"type\": \"number\", \"id\": \"u10\", \"width\": 10}]}]}";

    private RouterStandIn router;
    private RouterConnection connection;

    @Before
    public void connect() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        int port = router.start(0);
        connection = RouterConnection.create("127.0.0.1:" + port, (byte) 6, new StatusListener());
        assertTrue(connection.connect(RuntimeEnvironment.getApplication()));
        assertFalse(connection.login("admin", "admin-pass", RuntimeEnvironment.getApplication()).isError());
    }

    @After
    public void disconnect() {
        connection.close();
        router.stop();
    }

    @Test
    public void queryListsItsResultsThenFinishesAndSortsByAField() throws Exception {
        ConfigGroup query = ConfigParser.MapReader.readSection((JsonMap) JsonParser.parse(QUERY)).getItems().get(0);
        QuickFilterFragment fragment = new QuickFilterFragment();
        fragment.setFilter(query);
        fragment.setConnection(connection);
        WirelessListAdapter adapter = new WirelessListAdapter(fragment);

        adapter.startLoading(new ArrayList<>());
        long end = System.currentTimeMillis() + 5000;
        while ((adapter.getItemCount() < 4 || adapter.isLoading()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(4, adapter.getItemCount());
        assertFalse(adapter.isLoading());

        String table = adapter.buildTableText();
        assertTrue(table, table.startsWith("| name   | mtu  |\n+--------+------+\n"));
        assertTrue(table, table.contains("| ether1 | 1500 |\n"));

        // order by name, the other way than the default
        adapter.setSortItem(query.findFieldByName("name"));
        adapter.setSortAscending(!adapter.isSortAscending());
        adapter.refreshItems();
        String sorted = adapter.buildTableText();
        assertTrue(sorted, sorted.indexOf("wlan1") < sorted.indexOf("ether2") && sorted.indexOf("ether2") < sorted.indexOf("ether1"));
    }
}
