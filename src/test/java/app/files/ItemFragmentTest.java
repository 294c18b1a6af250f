package app.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.find;
import static testing.Screens.row;
import static testing.Screens.rows;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.codes.NovaValue;
import app.menu.message.Message;
import app.menu.message.PendingRequest;
import app.tools.RouterFragment;

import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.activities.NorlarixActivity;
import com.garlevan.android.tikapp.services.ConnectionService;
import com.garlevan.android.tikapp.views.fields.StringArrayField;

import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.router.RouterData;
import standin.router.RouterStandIn;
import testing.Screens;

/**
 * The object editor over the stand-in's DNS static entries (path 24,12), whose definitions hold a
 * text, an enum, an IP address, an integer with a range and a list of values.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemFragmentTest {
    private static final int[] PATH = {24, 12};
    private RouterStandIn router;
    private NorlarixActivity activity;
    private RecyclerView panel;

    @Before
    public void openEntry() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        activity = Screens.session(router.start(0));
        // the drawer's System group, its System section, its DNS Static list, then the entry info.lan (192.0.2.2)
        row(Screens.drawer(activity).recyclerView, "|System|").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        rows(((NorlarixMenuFragment) in(R.id.menuFrame)).recyclerView).get(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row(((NorlarixMenuFragment) in(R.id.menuFrame)).recyclerView, "|DNS Static|").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = in(R.id.content_frame).requireView().findViewById(R.id.listView);
        assertTrue(await(() -> row(list, "|address: 192.0.2.2|") != null));
        row(list, "|address: 192.0.2.2|").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View editor = in(R.id.content_frame).requireView();
        assertTrue(await(() -> find(editor, RecyclerView.class) != null && row(find(editor, RecyclerView.class), "|info.lan|") != null));
        panel = find(editor, RecyclerView.class);
    }

    @After
    public void stopRouter() {
        router.stop();
    }

    private androidx.fragment.app.Fragment in(int frame) {
        return activity.getSupportFragmentManager().findFragmentById(frame);
    }

    private String value(String label) {
        return ((TextView) row(panel, "|" + label + "|").findViewById(R.id.value_text)).getText().toString();
    }

    /** Taps the field's row, which opens its field view in a dialog. */
    private AlertDialog open(String label) {
        row(panel, "|" + label + "|").findViewById(R.id.action_row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void type(String label, String text) {
        AlertDialog dialog = open(label);
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        ok(dialog);
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Message entry() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Message[] reply = new Message[1];
        Message get = new Message(true, 0xFE000D, PATH);
        get.setIndex(2);
        activity.getConnection().sendHandler(new PendingRequest(get, m -> {
            reply[0] = m;
            done.countDown();
        }));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return reply[0];
    }

    @Test
    public void eachFieldShowsItsValueAndEditsAreSaved() throws Exception {
        // the editor shows none of the list's toolbar items
        assertEquals(0, activity.getToolbar().getMenu().size());
        assertEquals("info.lan", value("name"));
        assertEquals("TXT", value("type"));
        assertEquals("192.0.2.2", value("address"));
        assertEquals("600", value("ttl"));
        assertEquals("first line\nsecond line", value("text"));

        // the type's dialog preselects the entry's own TXT, and Ok without a change keeps it
        AlertDialog same = open("type");
        assertEquals("TXT", String.valueOf(find(same.getWindow().getDecorView(), Spinner.class).getSelectedItem()));
        ok(same);
        assertEquals("TXT", value("type"));

        type("name", "notes.lan");
        type("ttl", "300");
        type("address", "192.0.2.20");
        AlertDialog kind = open("type");
        Spinner spinner = find(kind.getWindow().getDecorView(), Spinner.class);
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        ok(kind);
        // the list's dialog holds a row per value; the second one is changed
        AlertDialog texts = open("text");
        StringArrayField list = find(texts.getWindow().getDecorView(), StringArrayField.class);
        assertEquals(2, list.getRows().size());
        find(list.getRows().get(1), EditText.class).setText("third line");
        ok(texts);
        assertEquals("first line\nthird line", value("text"));

        activity.findViewById(R.id.save_button).performClick();
        assertTrue(await(() -> {
            try {
                return "notes.lan".equals(entry().getStringOrDefault(NovaValue.STD_NAME, ""));
            } catch (InterruptedException e) {
                return false;
            }
        }));
        Message saved = entry();
        assertEquals(300, saved.getIntOrDefault(new NovaValue.U32Value(3), 0));
        assertEquals(0x140200C0, saved.getIntOrDefault(new NovaValue.U32Value(2), 0));
        assertEquals(0, saved.getIntOrDefault(new NovaValue.U32Value(1), -1));
        assertArrayEquals(new String[]{"first line", "third line"}, saved.getStringArrayOrDefault(new NovaValue.StringArrayValue(4), null));
        // saved, the editor shows the list again, and Back on the list shows the home
        assertTrue(await(() -> in(R.id.content_frame) instanceof MessageListFragment));
        assertEquals("Search", activity.getToolbar().getMenu().getItem(0).getTitle());
        assertTrue(Screens.drawerSettles(activity, false));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(in(R.id.content_frame) instanceof RouterFragment);
        // the list's Search, Filter and count left the toolbar with it
        assertEquals(0, activity.getToolbar().getMenu().size());
        assertEquals("", String.valueOf(activity.getToolbar().getSubtitle()));
    }

    private Notification monitorShows(String text) throws InterruptedException {
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] shown = new Notification[1];
        assertTrue(text, await(() -> {
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)).contains(text)) {
                    shown[0] = n;
                    return true;
                }
            }
            return false;
        }));
        return shown[0];
    }

    private void setTtl(int ttl) throws InterruptedException {
        Message set = new Message(true, 0xFE0003, PATH).setField(new NovaValue.U32Value(3), ttl);
        set.setIndex(2);
        activity.getConnection().sendHandler(new PendingRequest(set));
    }

    @Test
    public void aMonitoredFieldFollowsTheRoutersChanges() throws Exception {
        // a long press on the row starts the monitor, which polls at the definitions' autorefresh
        row(panel, "|ttl|").findViewById(R.id.action_row).performLongClick();
        Notification first = monitorShows("ttl: 600");
        assertEquals("info.lan", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        setTtl(700);
        monitorShows("ttl: 700");
        setTtl(800);
        Notification last = monitorShows("ttl: 800");
        last.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ConnectionService.Companion.getMonitors().isEmpty());
    }

    @Test
    public void aWrongAddressShowsTheFieldsError() {
        AlertDialog dialog = open("address");
        find(dialog.getWindow().getDecorView(), EditText.class).setText("192.0.2.300");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        TextView error = dialog.findViewById(R.id.error_text);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(error.getText().toString(), error.getText().toString().endsWith("expected!"));
    }
}
