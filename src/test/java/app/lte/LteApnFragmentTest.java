package app.lte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.activities.NorlarixActivity;

import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.codes.EventCodes;
import app.codes.NovaLte;
import app.codes.NovaValue;
import app.menu.message.Message;
import standin.router.RouterData;
import standin.router.RouterStandIn;

/**
 * The LTE screen against the router stand-in (stubs/router): an LTE interface on path 20,0 that
 * uses APN profile 2 of path 20,92.
 */
@RunWith(RobolectricTestRunner.class)
public class LteApnFragmentTest {
    private static final int ADD = 0xFE0005;
    private static final int GET = 0xFE0010;
    private RouterStandIn router;
    private NorlarixActivity activity;
    private LteApnFragment lteScreen;
    private int lte;

    @Before
    public void openLteScreen() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        int port = router.start(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NorlarixActivity.class)
                .putExtra("address", "127.0.0.1:" + port)
                .putExtra("login", "admin")
                .putExtra("password", "admin-pass");
        activity = Robolectric.buildActivity(NorlarixActivity.class, intent).setup().get();
        assertTrue(await(() -> activity.findViewById(R.id.loading).getVisibility() != View.VISIBLE));
        Message add = new Message(true, ADD, new int[]{20, 0})
                .setField(NovaValue.STD_NAME, "lte2")
                .setField(app.codes.TypeCodes.TYPE, 58)
                .setField(NovaLte.PIN, "1234")
                .setField(NovaLte.APNS, new int[]{2})
                .setField(EventCodes.RSRP, -95)
                .setField(EventCodes.DATA_CLASS, "LTE")
                .setField(EventCodes.OPERATOR, "Example Mobile");
        lte = call(add).getIndex();
        lteScreen = new LteApnFragment();
        lteScreen.setSelectedApnId(lte);
        lteScreen.setConnection(activity.getConnection());
        activity.showFragment(lteScreen, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopRouter() {
        router.stop();
    }

    private Message call(Message request) throws InterruptedException {
        AtomicReference<Message> reply = new AtomicReference<>();
        activity.getConnection().sendAsync(request, reply::set);
        assertTrue(await(() -> reply.get() != null));
        return reply.get();
    }

    private String text(int id) {
        TextView view = lteScreen.getView().findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void showsTheInterfacesApnPinAndReadingsAndSavesAnotherApn() throws Exception {
        assertTrue(await(() -> "backup.example".equals(text(R.id.lte_apn))));
        assertTrue(await(() -> "1234".equals(text(R.id.lte_pin))));
        assertTrue(await(() -> "Example Mobile".equals(text(R.id.operator_text))));
        assertTrue(await(() -> "RSRP: -95 dBm".equals(text(R.id.lte_rsrp))));

        // an APN that profile 1 already has: the interface is set to use that profile
        ((TextView) lteScreen.getView().findViewById(R.id.lte_apn)).setText("internet");
        lteScreen.getView().findViewById(R.id.fabPrimary).performClick();
        Message get = new Message(true, GET, new int[]{20, 0});
        get.setIndex(lte);
        AtomicReference<int[]> apns = new AtomicReference<>();
        for (int i = 0; i < 20 && (apns.get() == null || apns.get()[0] != 1); i++) {
            apns.set(call(get).getIntArrayOrDefault(NovaLte.APNS, new int[]{-1}));
        }
        assertArrayEquals(new int[]{1}, apns.get());
    }
}
