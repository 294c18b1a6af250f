package app.cellular;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.row;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.activities.NorlarixActivity;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.router.RouterData;
import standin.router.RouterStandIn;
import testing.Screens;

/** The SIM screen's eSIM profiles, as the router stand-in holds them (path 20,128). */
@RunWith(RobolectricTestRunner.class)
public class SimSettingsFragmentTest {
    private RouterStandIn router;
    private NorlarixActivity activity;

    @Before
    public void openSession() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        activity = Screens.session(router.start(0));
    }

    @After
    public void stopRouter() {
        router.stop();
    }

    @Test
    public void listsTheProfilesByNicknameOrName() throws Exception {
        SimSettingsFragment sim = new SimSettingsFragment();
        activity.showFragment(sim, true);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView profiles = sim.requireView().findViewById(R.id.recycler_view);
        assertTrue(await(() -> row(profiles, "|travel|") != null && row(profiles, "|operator-b|") != null));
    }
}
