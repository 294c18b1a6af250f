package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.find;
import static testing.Screens.row;
import static testing.Screens.rows;
import static testing.Screens.texts;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.menu.message.Message;
import app.menu.message.PendingRequest;

import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.activities.MainActivity;
import com.garlevan.android.tikapp.activities.NorlarixActivity;
import com.garlevan.android.tikapp.activities.SettingsActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.router.RouterData;
import standin.router.RouterStandIn;
import testing.Screens;

/**
 * The object lists of the drawer (the stand-in's interfaces and NAT rules): add from the list,
 * comments, the count after a remove, the router's and the header's filters, reorder, and the
 * table mode of the settings with its sortable header.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectListTest {
    private RouterStandIn router;
    private NorlarixActivity activity;

    @Before
    public void openSession() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        activity = Screens.session(router.start(0));
    }

    @After
    public void stopRouter() {
        MainActivity.Companion.setListTable(false);
        router.stop();
    }

    /** The list of the drawer's group at groupRow, entry at entryRow, once it shows its rows. */
    private MessageListFragment openList(int groupRow, int entryRow, int rows) throws InterruptedException {
        rows(Screens.drawer(activity).recyclerView).get(groupRow).performClick();
        rows(Screens.menu(activity).recyclerView).get(entryRow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MessageListFragment list = (MessageListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(await(() -> rows(listView(list)).size() >= rows));
        return list;
    }

    private static RecyclerView listView(MessageListFragment list) {
        return list.requireView().findViewById(R.id.listView);
    }

    /** The names (or the values of field) of the objects the stand-in lists at path, in order. */
    private String listed(int[] path, app.codes.NovaValue field) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Message[] reply = new Message[1];
        activity.getConnection().sendHandler(new PendingRequest(new Message(true, 0xFE0004, path), m -> {
            reply[0] = m;
            done.countDown();
        }));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        List<String> names = new ArrayList<>();
        for (Message object : reply[0].getStdObjects()) {
            names.add(object.getStringOrDefault(field, ""));
        }
        return names.toString();
    }

    private static String subtitle(NorlarixActivity activity) {
        return String.valueOf(activity.getToolbar().getSubtitle());
    }

    @Test
    public void anInterfaceIsAddedFromTheListAndRemovedFromItsRow() throws Exception {
        MessageListFragment list = openList(1, 1, 5);
        // comments are shown (the settings' default) and the count
        assertTrue(texts(listView(list)), texts(row(listView(list), "name: ether1")).contains(";;; uplink"));
        assertTrue(await(() -> subtitle(activity).equals("4 items")));

        // the add button opens the editor on a new interface
        list.requireView().findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ItemFragment editor = (ItemFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(await(() -> find(editor.requireView(), RecyclerView.class) != null && !rows(find(editor.requireView(), RecyclerView.class)).isEmpty()));
        rows(find(editor.requireView(), RecyclerView.class)).get(0).findViewById(R.id.action_row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("ether9");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the save returns to the list, which shows the new interface the stand-in holds; the
        // list's filter row is restored without a fault in its suggestions' filter
        ByteArrayOutputStream faults = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(faults, true));
        try {
            editor.requireView().findViewById(R.id.save_button).performClick();
            assertTrue(await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) == list
                    && row(listView(list), "name: ether9") != null));
        } finally {
            System.setErr(err);
        }
        assertFalse(faults.toString(), faults.toString().contains("performFiltering"));
        assertEquals("[ether1, ether2, wlan1, lte1, ether9]", listed(new int[]{20, 0}, app.codes.NovaValue.STD_NAME));
        assertTrue(await(() -> subtitle(activity).equals("5 items")));

        // its row's menu removes it; the count follows
        row(listView(list), "name: ether9").findViewById(R.id.rightButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem remove = menu.getMenu().getItem(0);
        assertEquals("Remove", remove.getTitle().toString());
        menu.getMenu().performIdentifierAction(remove.getItemId(), 0);
        assertTrue(await(() -> subtitle(activity).equals("4 items") && row(listView(list), "name: ether9") == null));
        assertEquals("[ether1, ether2, wlan1, lte1]", listed(new int[]{20, 0}, app.codes.NovaValue.STD_NAME));
    }

    /** Clicks the toolbar's menu entry of that title. */
    private void toolbarEntry(String title) {
        androidx.appcompat.view.menu.MenuBuilder menu = (androidx.appcompat.view.menu.MenuBuilder) activity.getToolbar().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performItemAction(menu.getItem(i), 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowsAreFilteredByTheRouterAndByTheHeader() throws Exception {
        MessageListFragment list = openList(1, 1, 5);
        View root = list.requireView();

        // the toolbar's filter: "name is ether1" goes with the list's request; the stand-in
        // answers the one interface, and the count is of what came back
        toolbarEntry("Filter");
        Spinner fields = root.findViewById(R.id.filter_field);
        for (int i = 0; i < fields.getAdapter().getCount(); i++) {
            if (fields.getAdapter().getItem(i).toString().equals("name")) {
                fields.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        ((AutoCompleteTextView) root.findViewById(R.id.filter_value)).setText("ether1");
        root.findViewById(R.id.filter_button).performClick();
        assertTrue(await(() -> rows(listView(list)).size() == 2));
        View header = rows(listView(list)).get(0);
        assertTrue(texts(header), texts(header).contains("|1 item|") && texts(header).contains("|name is ether1|"));
        assertTrue(texts(listView(list)), row(listView(list), "name: ether1") != null);
        assertEquals("1 item", subtitle(activity));

        // an empty value clears it
        ((AutoCompleteTextView) root.findViewById(R.id.filter_value)).setText("");
        root.findViewById(R.id.filter_button).performClick();
        assertTrue(await(() -> rows(listView(list)).size() == 5));

        // the header's filter keeps the rows holding its text, and tells how many of all
        rows(listView(list)).get(0).findViewById(R.id.searchButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("wlan");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> rows(listView(list)).size() == 2));
        String filtered = texts(rows(listView(list)).get(0));
        assertTrue(filtered, filtered.contains("|1 item (3 hidden)|") && filtered.contains("|(1/4)|"));
        assertTrue(row(listView(list), "name: wlan1") != null);
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void aDraggedRuleKeepsItsNewPlace() throws Exception {
        // the IP group's NAT rules, an ordered list
        MessageListFragment list = openList(2, 3, 4);
        RecyclerView view = listView(list);
        assertTrue(texts(view), texts(rows(view).get(1)).contains(";;; web server") && texts(rows(view).get(2)).contains(";;; game"));

        // a long press on the first rule, then dragged below the second and let go: the list
        // shows the new order, which the stand-in keeps
        drag(view, 1, 2);
        assertTrue(texts(view), await(() -> texts(rows(view).get(1)).contains(";;; game") && texts(rows(view).get(2)).contains(";;; web server")));
        assertEquals("[game, web server, masquerade]", listed(new int[]{20, 90}, app.codes.NovaValue.STRING_ATTR_3));

        // dragged below the last one, it goes to the end
        drag(view, 2, 3);
        assertEquals("[game, masquerade, web server]", listed(new int[]{20, 90}, app.codes.NovaValue.STRING_ATTR_3));
        assertTrue(texts(view), await(() -> texts(rows(view).get(2)).contains(";;; masquerade") && texts(rows(view).get(3)).contains(";;; web server")));
    }

    /** A long press on the row at from, dragged down past the row at to, and let go. */
    private static void drag(RecyclerView view, int from, int to) {
        View first = rows(view).get(from);
        View last = rows(view).get(to);
        float x = first.getWidth() / 2f;
        float y = first.getTop() + 5;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        for (int step = 0; step < 10; step++) {
            y += (last.getBottom() - first.getTop()) / 10f;
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** The view of the type below the view (itself included) that shows text, or null. */
    @SuppressWarnings("unchecked")
    private static <T extends TextView> T labelled(View view, Class<T> type, String text) {
        if (type.isInstance(view) && text.contentEquals(((TextView) view).getText())) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = labelled(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void inTableModeAColumnSortsTheRows() throws Exception {
        // the settings' list options: Table
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.reset_row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        labelled(options.getWindow().getDecorView(), CheckBox.class, "Table").performClick();
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        MessageListFragment list = openList(1, 1, 4);
        View header = list.requireView().findViewById(R.id.tableHeaderLayout);
        assertTrue(texts(header), texts(header).contains("|name|") && texts(header).contains("|mtu|"));
        assertTrue(texts(rows(listView(list)).get(0)), texts(rows(listView(list)).get(0)).contains("|ether1|"));
        // the mtu title starts where its cells do
        Screens.layOut(activity, 720, 1280);
        assertEquals(Screens.screenLeft(labelled(listView(list).getChildAt(0), TextView.class, "1500")),
                Screens.screenLeft(labelled(header, TextView.class, "mtu")));

        // the name column: ascending, then a second tap descending
        labelled(header, TextView.class, "name").performClick();
        assertTrue(await(() -> texts(rows(listView(list)).get(0)).contains("|ether1|") && texts(rows(listView(list)).get(3)).contains("|wlan1|")));
        labelled(header, TextView.class, "name").performClick();
        assertTrue(texts(listView(list)), await(() -> texts(rows(listView(list)).get(0)).contains("|wlan1|")
                && texts(rows(listView(list)).get(3)).contains("|ether1|")));
    }
}
