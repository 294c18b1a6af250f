package com.garlevan.android.tikapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import app.queue.RouterConnection;
import com.garlevan.android.tikapp.activities.StatusListener;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.router.RouterData;
import standin.router.RouterStandIn;

/** The foreground service on a connection to the router stand-in (stubs/router) on a free port of 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest {
    private static final int NOTIFICATION_ID = 8291;

    private final Application app = RuntimeEnvironment.getApplication();
    private RouterStandIn router;
    private RouterConnection connection;
    private ServiceController<ConnectionService> service;

    @Before
    public void connect() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        int port = router.start(0);
        connection = RouterConnection.create("127.0.0.1:" + port, (byte) 6, new StatusListener());
        assertTrue(connection.connect(app));
        assertFalse(connection.login("admin", "admin-pass", app).isError());
        // as the session hands its connection and router to the service
        ConnectionService.Companion.setActiveConnection(connection);
        ConnectionService.Companion.setSession(connection.getServiceManager());
    }

    @After
    public void disconnect() {
        if (service != null) {
            service.destroy();
        }
        ConnectionService.Companion.setActiveConnection(null);
        connection.close();
        router.stop();
    }

    @Test
    public void notificationShowsTheRoutersLoadAndTheStatsItsUptime() throws Exception {
        service = Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        String text = "";
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && !text.startsWith("CPU: 7%"); ) {
            Thread.sleep(50);
            Notification shown = shadowOf(manager).getNotification(NOTIFICATION_ID);
            text = shown == null ? "" : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        assertEquals("CPU: 7% | Mem: 256.0 MiB/1.0 GiB", text);
        Notification shown = shadowOf(manager).getNotification(NOTIFICATION_ID);
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("admin@127.0.0.1 ("));
        assertEquals("1d 02:03:04", ConnectionService.Companion.getStat("uptime", ""));

        // the connection drops: the notification says so
        connection.close();
        Notification dropped = shadowOf(manager).getNotification(NOTIFICATION_ID + 1);
        assertNotNull(dropped);
        assertEquals("admin@127.0.0.1 Disconnected", dropped.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

}
