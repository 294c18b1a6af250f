package app.lte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static testing.Screens.await;

import android.widget.TextView;

import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.activities.NorlarixActivity;

import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.codes.NovaLte;
import app.menu.message.Message;
import standin.router.RouterData;
import standin.router.RouterStandIn;
import testing.Screens;

/**
 * The LTE screen, opened from the home's LTE row, against the router stand-in (stubs/router): its
 * interface lte1 (path 20,0) uses APN profile 1 of path 20,92.
 */
@RunWith(RobolectricTestRunner.class)
public class LteApnFragmentTest {
    private static final int GET = 0xFE0010;
    private static final int LTE1 = 4;
    private RouterStandIn router;
    private NorlarixActivity activity;

    @Before
    public void openSession() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        activity = Screens.sessionAtHome(router.start(0));
    }

    @After
    public void stopRouter() {
        router.stop();
    }

    private String text(int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private int[] apns() throws InterruptedException {
        Message get = new Message(true, GET, new int[]{20, 0});
        get.setIndex(LTE1);
        AtomicReference<Message> reply = new AtomicReference<>();
        activity.getConnection().sendAsync(get, reply::set);
        assertTrue(await(() -> reply.get() != null));
        return reply.get().getIntArrayOrDefault(NovaLte.APNS, new int[0]);
    }

    @Test
    public void theLteRowShowsTheInterfacesApnAndReadingsAndSavesAnotherApn() throws Exception {
        Screens.homeRow(activity, "LTE").performClick();
        assertTrue(await(() -> "internet".equals(text(R.id.lte_apn))));
        assertTrue(await(() -> "Example Mobile".equals(text(R.id.operator_text))));
        assertTrue(await(() -> "RSRP: -95 dBm".equals(text(R.id.lte_rsrp))));

        // an APN that profile 2 already has: the interface is set to use that profile
        ((TextView) activity.findViewById(R.id.lte_apn)).setText("backup.example");
        activity.findViewById(R.id.fabPrimary).performClick();
        int[] apns = {};
        for (int i = 0; i < 20 && (apns.length == 0 || apns[0] != 2); i++) {
            apns = apns();
        }
        assertArrayEquals(new int[]{2}, apns);
    }
}
