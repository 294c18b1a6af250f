package com.garlevan.android.tikapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.group.NeighborInfo;

import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.router.RouterData;
import standin.router.RouterStandIn;

/** The launcher as a user runs it, against the router stand-in (stubs/router) on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static RouterStandIn router;
    private static int port;

    @BeforeClass
    public static void startRouter() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        port = router.start(0);
        System.setProperty("app.discovery.target", "127.0.0.1:" + router.startDiscovery(0));
    }

    @AfterClass
    public static void stopRouter() {
        router.stop();
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits on this thread for the launcher's own threads, running what they post to the UI. */
    private static boolean await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        }
        return done.getAsBoolean();
    }

    @Test
    public void startShowsConnectSavedAndDiscoveredPages() {
        MainActivity activity = launch();
        assertEquals(3, activity.view_pager.getAdapter().getCount());
        assertEquals(activity.getString(com.garlevan.android.tikapp.R.string.main_tab_login),
                activity.view_pager.getAdapter().getPageTitle(0));
    }

    @Test
    public void discoveredRouterFillsTheForm() throws Exception {
        MainActivity activity = launch();
        assertTrue(await(() -> !activity.getDiscoveredRouterboards().isEmpty()));
        NeighborInfo found = activity.getDiscoveredRouterboards().get(0);
        assertEquals("stand-in", found.getIdentity());
        RecyclerView list = activity.loginDiscovered.getView().findViewById(com.garlevan.android.tikapp.R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        assertEquals(found.getDisplayName(), activity.loginDetails.getConnectToEditText().getText().toString());
        assertEquals(0, activity.view_pager.getCurrentItem());
    }

    @Test
    public void romonListsTheAgentsNeighbours() throws Exception {
        MainActivity activity = launch();
        activity.loginDetails.getConnectToEditText().setText("127.0.0.1:" + port);
        activity.loginDetails.getLoginEditText().setText("admin");
        activity.loginDetails.getPasswordEditText().setText("admin-pass");
        activity.loginDetails.getRomonButton().performClick();
        assertTrue(await(() -> activity.getDiscoveredRouterboards().stream()
                .anyMatch(n -> n.getIdentity().equals("branch-office"))));
    }
}
