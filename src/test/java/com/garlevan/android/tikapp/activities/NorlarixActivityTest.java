package com.garlevan.android.tikapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.config.ConfigParser;
import app.files.NorlarixMenuFragment;
import app.queue.RouterConnection;

import java.nio.file.Paths;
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
import org.robolectric.shadows.ShadowAlertDialog;

import com.garlevan.android.tikapp.services.ConnectionService;

import standin.router.RouterData;
import standin.router.RouterStandIn;
import testing.Screens;

/** The session screen against the router stand-in (stubs/router) on a free port of 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NorlarixActivityTest {
    private RouterStandIn router;
    private int port;

    @Before
    public void startRouter() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        port = router.start(0);
    }

    @After
    public void stopRouter() {
        ConnectionService.Companion.setActiveConnection(null);
        router.stop();
    }

    /** The session as the launcher starts it, once its login and definitions are in. */
    private NorlarixActivity login() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NorlarixActivity.class)
                .putExtra("address", "127.0.0.1:" + port)
                .putExtra("login", "admin")
                .putExtra("password", "admin-pass");
        NorlarixActivity activity = Robolectric.buildActivity(NorlarixActivity.class, intent).setup().get();
        assertTrue(await(() -> activity.findViewById(com.garlevan.android.tikapp.R.id.loading).getVisibility() != android.view.View.VISIBLE));
        return activity;
    }

    @Test
    public void loginBuildsTheMenuFromTheRoutersDefinitionsAndSkin() throws Exception {
        NorlarixActivity activity = login();
        // both packages' files, in their order; the skin disables "Legacy", so it is not listed
        assertEquals(Arrays.asList("Interfaces", "IP", "Files", "System", "RoMON"),
                new ArrayList<>(activity.getMenuIndex().sortedGroups().keySet()));
        assertEquals(ConfigParser.FieldType.QUERY, activity.routerData().findItemByName("RoMON", "Discover Neighbours").getType3());
    }

    @Test
    public void loginHandsTheConnectionToTheForegroundService() throws Exception {
        NorlarixActivity activity = login();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(ConnectionService.class.getName(), started.getComponent().getClassName());
        assertSame(activity.getConnection(), ConnectionService.Companion.getActiveConnection());
        assertSame(activity.routerData(), ConnectionService.Companion.getSession());
    }

    @Test
    public void disconnectClosesTheConnectionAndReturnsToTheLauncher() throws Exception {
        NorlarixActivity activity = login();
        RouterConnection connection = activity.getConnection();
        // the drawer's last row
        NorlarixMenuFragment drawer = Screens.drawer(activity);
        List<View> rows = Screens.rows(drawer.recyclerView);
        rows.get(rows.size() - 1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(connection.isStopped());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationsDisconnectActionEndsTheSession() throws Exception {
        NorlarixActivity activity = login();
        RouterConnection connection = activity.getConnection();
        Intent disconnect = new Intent(activity, NorlarixActivity.class).putExtra("disconnect", true);
        activity.onNewIntent(disconnect);
        assertTrue(connection.isStopped());
        assertTrue(activity.isFinishing());
    }
}
