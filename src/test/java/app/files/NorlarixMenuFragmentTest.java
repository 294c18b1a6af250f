package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.tools.RouterFragment;
import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.activities.NorlarixActivity;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.router.RouterData;
import standin.router.RouterStandIn;

/** The session's drawer menu, built from the definitions the router stand-in (stubs/router) serves. */
@RunWith(RobolectricTestRunner.class)
public class NorlarixMenuFragmentTest {
    private RouterStandIn router;
    private int port;

    @Before
    public void startRouter() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        port = router.start(0);
    }

    @After
    public void stopRouter() {
        router.stop();
    }

    /** The drawer of a session logged in as the stand-in's user, as the home screen shows it. */
    private NorlarixMenuFragment drawer() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NorlarixActivity.class)
                .putExtra("address", "127.0.0.1:" + port)
                .putExtra("login", "admin")
                .putExtra("password", "admin-pass");
        NorlarixActivity activity = Robolectric.buildActivity(NorlarixActivity.class, intent).setup().get();
        for (int i = 0; i < 100 && activity.getMenuIndex() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idle();
        new RouterFragment().showMenu(activity);
        shadowOf(Looper.getMainLooper()).idle();
        return (NorlarixMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menuFrame);
    }

    /** The titles of the rows the drawer shows, below its header row. */
    private static List<String> rows(NorlarixMenuFragment drawer) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = drawer.recyclerView;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 1; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void drawerListsTheGroupsAndOpensTheirEntries() throws Exception {
        NorlarixMenuFragment drawer = drawer();
        assertEquals(Arrays.asList("Interfaces", "IP", "Files", "System", "RoMON", "Disconnect"), rows(drawer));

        // a group opens its entries as the next level
        drawer.recyclerView.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NorlarixMenuFragment ip = (NorlarixMenuFragment) drawer.getActivity().getSupportFragmentManager().findFragmentById(R.id.menuFrame);
        assertEquals(Arrays.asList("Address List", "New Address", "NAT"), rows(ip));
    }

    @Test
    public void searchFindsAnItemOfAnyGroup() throws Exception {
        NorlarixMenuFragment drawer = drawer();
        rows(drawer);

        View header = drawer.recyclerView.getChildAt(0);
        header.findViewById(R.id.searchButton).performClick();
        ((SearchView) header.findViewById(R.id.searchView)).setQuery("Address", false);
        assertEquals(Arrays.asList("IP / New Address", "IP / Address List"), rows(drawer));
    }
}
