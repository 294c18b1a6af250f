package com.garlevan.android.tikapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.group.NeighborInfo;

import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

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
        // the app's version, from the manifest
        assertEquals("v1.0", ((TextView) activity.findViewById(com.garlevan.android.tikapp.R.id.main_version)).getText().toString());
        // a list page collapses the header: the settings button stays clear of the tab titles
        activity.view_pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        View settings = activity.findViewById(com.garlevan.android.tikapp.R.id.main_settings);
        View tabs = activity.findViewById(com.garlevan.android.tikapp.R.id.main_tabs);
        assertFalse(android.graphics.Rect.intersects(new android.graphics.Rect(settings.getLeft(), settings.getTop(), settings.getRight(), settings.getBottom()),
                new android.graphics.Rect(tabs.getLeft(), tabs.getTop(), tabs.getRight(), tabs.getBottom())));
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
    public void notesTurnedOffInTheSettingsHideTheFormsNoteField() {
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(View.VISIBLE, launcher.get().loginDetails.getNoteEditText().getVisibility());
        launcher.get().findViewById(com.garlevan.android.tikapp.R.id.main_settings).performClick();
        launcher.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(launcher.get()).getNextStartedActivity()).setup().get();
        settings.findViewById(com.garlevan.android.tikapp.R.id.show_note_row).performClick();
        settings.finish();
        launcher.restart().resume();
        assertEquals(View.GONE, launcher.get().loginDetails.getNoteEditText().getVisibility());
    }

    @Test
    public void connectWithNoAddressEndsAsAnUnreachableRouter() throws Exception {
        // no address reaches 127.0.0.1:8291, where no stand-in listens (they take free ports)
        MainActivity activity = launch();
        activity.loginDetails.getConnectToEditText().setText("");
        activity.loginDetails.getConnectButton().performClick();
        NorlarixActivity session = Robolectric.buildActivity(NorlarixActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // refused, the connect step still waits out its 10 s for a socket
        Thread.sleep(10_000);
        String unreachable = session.getString(com.garlevan.android.tikapp.R.string.session_unreachable, "");
        assertTrue(await(() -> session.isFinishing() && unreachable.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** The launcher of a user who turned RoMON on in the settings, its form filled for the agent. */
    private static MainActivity launchForRomon(String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().putBoolean("romon-enable", true).commit();
        MainActivity activity = launch();
        activity.loginDetails.getConnectToEditText().setText("127.0.0.1:" + port);
        activity.loginDetails.getLoginEditText().setText("admin");
        activity.loginDetails.getPasswordEditText().setText(password);
        return activity;
    }

    @Test
    public void romonConnectsThroughTheAgentToTheNeighbourTapped() throws Exception {
        MainActivity activity = launchForRomon("admin-pass");
        // a plain discovery reply leaves the RoMON button as it starts, before any RoMON run
        assertTrue(await(() -> !activity.getDiscoveredRouterboards().isEmpty()));
        assertEquals("RoMON discover", activity.loginDetails.getRomonButton().getText().toString());
        activity.loginDetails.getRomonButton().performClick();
        assertTrue(await(() -> activity.getDiscoveredRouterboards().stream()
                .anyMatch(n -> n.getIdentity().equals("branch-office"))));

        // the neighbour's row fills the form; Connect logs in through the agent
        RecyclerView list = activity.loginDiscovered.getView().findViewById(com.garlevan.android.tikapp.R.id.recyclerView);
        testing.Screens.row(list, "|branch-office|").performClick();
        assertEquals("00:00:5E:00:53:02", activity.loginDetails.getConnectToEditText().getText().toString().toUpperCase());
        activity.loginDetails.getConnectButton().performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        NorlarixActivity session = Robolectric.buildActivity(NorlarixActivity.class, started).setup().get();
        assertTrue(await(() -> session.getMenuIndex() != null));
        assertEquals("branch-office", session.routerData().identity);
        TextView identity = session.findViewById(com.garlevan.android.tikapp.R.id.rbIdentity);
        assertTrue(await(() -> identity != null && identity.getText().toString().equals("Identity: branch-office")));
    }

    @Test
    public void romonDiscoverWithAWrongPasswordTellsWhyAndRunsAgain() throws Exception {
        MainActivity activity = launchForRomon("wrong");
        activity.loginDetails.getRomonButton().performClick();
        assertTrue(await(() -> "invalid user name or password".equals(ShadowToast.getTextOfLatestToast())));

        activity.loginDetails.getPasswordEditText().setText("admin-pass");
        activity.loginDetails.getRomonButton().performClick();
        assertTrue(await(() -> !activity.getDiscoveredRouterboards().isEmpty()));
    }
}
