package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.find;
import static testing.Screens.rows;
import static testing.Screens.texts;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;


import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.activities.NorlarixActivity;
import com.garlevan.android.tikapp.services.ConnectionService;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.router.RouterData;
import standin.router.RouterStandIn;
import testing.Screens;

/**
 * An object list of the session (the stand-in's IP addresses), an object opened from it, and a
 * monitor of one of its fields, stopped from its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListFragmentTest {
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
    public void addressListOpensAnAddressWhoseFieldIsMonitored() throws Exception {
        // the drawer's IP group, then its Address List
        rows(Screens.drawer(activity).recyclerView).get(2).performClick();
        rows(Screens.menu(activity).recyclerView).get(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        MessageListFragment list = (MessageListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        RecyclerView listView = list.requireView().findViewById(R.id.listView);
        // a header with the count, then a row per address
        assertTrue(await(() -> rows(listView).size() >= 3));
        assertTrue(texts(listView), texts(rows(listView).get(0)).contains("2 items"));
        assertTrue(texts(listView), texts(rows(listView).get(1)).contains("192.0.2.1/24"));
        assertTrue(texts(rows(listView).get(2)).contains("198.51.100.1/24"));

        // a tap opens the object in the editor with its values
        rows(listView).get(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ItemFragment editor = (ItemFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(await(() -> find(editor.requireView(), RecyclerView.class) != null && rows(find(editor.requireView(), RecyclerView.class)).size() >= 2
                && texts(rows(find(editor.requireView(), RecyclerView.class)).get(0)).contains("192.0.2.1/24")));

        // a long press on the field starts its monitor, which shows the value in a notification
        rows(find(editor.requireView(), RecyclerView.class)).get(0).findViewById(R.id.action_row).performLongClick();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] shown = new Notification[1];
        assertTrue(await(() -> {
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)).contains("192.0.2.1/24")) {
                    shown[0] = n;
                    return true;
                }
            }
            return false;
        }));

        // dismissing the notification stops the monitor
        assertEquals(1, ConnectionService.Companion.getMonitors().size());
        shown[0].deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ConnectionService.Companion.getMonitors().isEmpty());
    }
}
