package com.garlevan.android.tikapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import app.group.NeighborInfo;
import app.group.RowGroup;

import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.database.AppDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import testing.Screens;

/** The launcher's Saved page as a user works it: save, list by group, edit, delete, rename, reorder, lock, files. */
@RunWith(RobolectricTestRunner.class)
public class SavedRoutersTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void freshProcess() throws InterruptedException {
        // what a new process starts with: no database open, no list file, groups collapsed; an
        // earlier test's launcher may still be opening its own database a second after its start
        Thread.sleep(1500);
        closeDatabase();
        RowGroup.GroupOps.getExpandedGroups().clear();
        RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit()
                .putInt("crashlytics-opt-in", MainActivity.Companion.getOptOutNo()).commit();
    }

    @After
    public void closeDatabase() {
        closeLauncherDatabase();
    }

    /** What a new process starts with: the launcher's database closed, no file database named. */
    public static void closeLauncherDatabase() {
        AppDatabase db = MainActivity.Companion.getDb();
        if (db != null) {
            // an open under way (the launcher's thread) ends first: Room's close in its middle deadlocks
            try {
                db.getOpenHelper().getWritableDatabase();
            } catch (RuntimeException wrongPassphrase) {
            }
            db.close();
        }
        MainActivity.Companion.setDb(null);
        MainActivity.Companion.setCdbUri("");
        MainActivity.Companion.setCdbPassphrase(null);
    }

    private MainActivity launch(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        await(() -> MainActivity.Companion.getDb() != null || activity.getDbcrypted() || MainActivity.Companion.isCdbMode());
        idle();
        return activity;
    }

    private MainActivity launch() throws Exception {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** The process ends (the open database with it) and the launcher starts again. */
    private MainActivity restart() throws Exception {
        controller.pause().stop().destroy();
        closeDatabase();
        RowGroup.GroupOps.getExpandedGroups().clear();
        MainActivity activity = launch();
        Thread.sleep(1500); // the launcher's own loads at start end first
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static <T> T off(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    private static RecyclerView savedList(MainActivity activity) {
        RecyclerView list = activity.loginManaged.getView().findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static String label(View row) {
        TextView name = row.findViewById(R.id.name);
        return name != null ? "[" + name.getText() + "]" : ((TextView) row.findViewById(R.id.address)).getText().toString();
    }

    /** The list once its row animations are over. */
    private static RecyclerView settled(MainActivity activity) {
        savedList(activity);
        idle();
        return savedList(activity);
    }

    /** The Saved page's rows as shown: "[group]" headers and router addresses; filtered rows have no height. */
    private static List<String> rows(MainActivity activity) {
        RecyclerView list = settled(activity);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getHeight() > 0) shown.add(label(list.getChildAt(i)));
        }
        return shown;
    }

    /** The row showing text, waiting for the launcher's loads on other threads to list it. */
    private static View row(MainActivity activity, String text) throws InterruptedException {
        for (int tries = 0; tries < 50; tries++) {
            RecyclerView list = settled(activity);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (label(list.getChildAt(i)).equals(text)) return list.getChildAt(i);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no row " + text + " in " + rows(activity));
    }

    private static void expand(MainActivity activity, String... groups) throws InterruptedException {
        for (String g : groups) row(activity, g).findViewById(R.id.body).performClick();
        idle();
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Save on the login form, then the group typed into RouterEditDialog. */
    private static void save(MainActivity activity, String address, String user, String group) throws Exception {
        activity.loginDetails.getConnectToEditText().setText(address);
        activity.loginDetails.getLoginEditText().setText(user);
        activity.loginDetails.getPasswordEditText().setText("pw-" + user);
        activity.loginDetails.getSaveButton().performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(address, ((EditText) dialog.findViewById(R.id.address)).getText().toString());
        ((EditText) dialog.findViewById(R.id.group)).setText(group);
        confirm(dialog);
        await(() -> new java.util.ArrayList<>(activity.getManagedRouterboards()).stream().anyMatch(n -> n.getDisplayName().equals(address)));
    }

    /** Picks an entry of a row's menu (the popup under its edit icon). */
    private static void rowMenu(MainActivity activity, String address, int entry) throws InterruptedException {
        row(activity, address).findViewById(R.id.footer).performClick();
        ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(android.R.id.list);
        if (menu == null) menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(menu.getChildAt(entry), entry, entry);
        idle();
    }

    private static void touch(RecyclerView list, int action, float y) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, list.getWidth() / 2f, y, 0));
        savedList((MainActivity) list.getContext());
    }

    /** Long-presses a row and drags it up over the row above it, then lets go. */
    private static void dragAbove(MainActivity activity, String address, String target) throws InterruptedException {
        RecyclerView list = savedList(activity);
        View from = row(activity, address);
        float y = from.getTop() + from.getHeight() / 2f;
        float to = row(activity, target).getTop() - 1;
        touch(list, MotionEvent.ACTION_DOWN, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 300));
        for (int step = 1; step <= 10; step++) touch(list, MotionEvent.ACTION_MOVE, y + (to - y) * step / 10);
        touch(list, MotionEvent.ACTION_UP, to);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the drop's writes run on a thread of their own before the rows are rebuilt and the list told
        Thread.sleep(500);
        idle();
    }

    private static List<String> addressesInDatabase() throws Exception {
        List<String> addresses = new ArrayList<>();
        for (NeighborInfo rb : off(() -> MainActivity.Companion.getDb().getRouterboardDao().getAll())) addresses.add(rb.getDisplayName());
        return addresses;
    }

    @Test
    public void savedRoutersListUnderTheirGroupsAndAreEditedDeletedAndRenamed() throws Exception {
        MainActivity activity = launch();
        save(activity, "10.0.0.1", "admin", "Office");
        save(activity, "192.168.88.1", "me", "Home");
        assertEquals(List.of("[Office]", "[Home]"), rows(activity));

        // the settings screen's theme Night: the group headers read on their background
        RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().putInt("theme", MainActivity.Companion.getTHEME_DARK()).commit();
        activity = restart();
        expand(activity, "[Office]", "[Home]");
        assertEquals(List.of("[Office]", "10.0.0.1", "[Home]", "192.168.88.1"), rows(activity));
        View office = row(activity, "[Office]");
        assertTrue(ColorUtils.calculateContrast(((TextView) office.findViewById(R.id.name)).getCurrentTextColor(), ((ColorDrawable) office.getBackground()).getColor()) > 4.5);

        // search keeps the matching rows; sorting by group lists the routers without headers
        SearchView search = activity.loginManaged.getView().findViewById(R.id.search);
        search.setQuery("192.168", false);
        assertEquals(List.of("192.168.88.1"), rows(activity));
        search.setQuery("", false);
        activity.loginManaged.getView().findViewById(R.id.sortButton).performClick();
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        // the dialogs take the night theme's colours: their words read on their panels
        assertTrue(ColorUtils.calculateContrast(((TextView) sort.findViewById(R.id.sortLabel)).getCurrentTextColor(), Screens.panel(sort)) > 4.5);
        ViewGroup options = (ViewGroup) ((ViewGroup) sort.findViewById(R.id.sortLabel).getParent()).getParent();
        options.getChildAt(3).performClick();
        confirm(sort);
        // a newly picked field sorts descending, as its icon in the dialog shows
        assertEquals(List.of("10.0.0.1", "192.168.88.1"), rows(activity));
        // a second tap on it sorts ascending
        activity.loginManaged.getView().findViewById(R.id.sortButton).performClick();
        sort = ShadowAlertDialog.getLatestAlertDialog();
        ((ViewGroup) ((ViewGroup) sort.findViewById(R.id.sortLabel).getParent()).getParent()).getChildAt(3).performClick();
        confirm(sort);
        assertEquals(List.of("192.168.88.1", "10.0.0.1"), rows(activity));
        activity.loginManaged.getView().findViewById(R.id.sortButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(List.of("[Office]", "10.0.0.1", "[Home]", "192.168.88.1"), rows(activity));

        // a tap fills the login form
        row(activity, "192.168.88.1").findViewById(R.id.body).performClick();
        assertEquals("192.168.88.1", activity.loginDetails.getConnectToEditText().getText().toString());
        assertEquals("me", activity.loginDetails.getLoginEditText().getText().toString());

        // edit from the row menu
        rowMenu(activity, "10.0.0.1", 0);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ColorUtils.calculateContrast(((EditText) edit.findViewById(R.id.address)).getCurrentTextColor(), Screens.panel(edit)) > 4.5);
        // and the Group list's entries on the theme's background
        AutoCompleteTextView group = edit.findViewById(R.id.group);
        TextView entry = (TextView) group.getAdapter().getView(0, null, new ListView(activity));
        TypedValue background = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        assertTrue(ColorUtils.calculateContrast(entry.getCurrentTextColor(), background.data) > 4.5);
        ((EditText) edit.findViewById(R.id.address)).setText("10.0.0.9");
        confirm(edit);
        MainActivity a = activity;
        await(() -> rows(a).contains("10.0.0.9"));
        assertEquals(List.of("10.0.0.9", "192.168.88.1"), addressesInDatabase());

        // delete from the row menu
        rowMenu(activity, "192.168.88.1", 1);
        await(() -> !rows(a).contains("192.168.88.1"));
        assertEquals(List.of("10.0.0.9"), addressesInDatabase());

        // rename a group on long-press
        row(activity, "[Office]").findViewById(R.id.body).performLongClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.group)).setText("Branch");
        confirm(rename);
        await(() -> rows(a).contains("[Branch]"));
        activity = restart();
        assertEquals("[Branch]", rows(activity).get(0));
    }

    private static List<String> groupsInDatabase() throws Exception {
        List<String> titles = new ArrayList<>();
        for (RowGroup g : off(() -> RowGroup.GroupOps.sortByParent(MainActivity.Companion.getDb().getRouterboardGroupDao().getAll()))) titles.add(g.getTitle());
        return titles;
    }

    @Test
    public void draggedRoutersAndGroupsKeepTheirPlaces() throws Exception {
        MainActivity activity = launch();
        save(activity, "10.0.0.1", "admin", "Office");
        save(activity, "10.0.0.2", "ops", "Office");
        save(activity, "192.168.88.1", "me", "Home");
        expand(activity, "[Office]");
        assertEquals(List.of("[Office]", "10.0.0.1", "10.0.0.2", "[Home]"), rows(activity));

        dragAbove(activity, "10.0.0.2", "10.0.0.1");
        assertEquals(List.of("[Office]", "10.0.0.2", "10.0.0.1", "[Home]"), rows(activity));
        expand(activity, "[Office]"); // collapsed again, so a group can pass it
        dragAbove(activity, "[Home]", "[Office]");
        assertEquals(List.of("[Home]", "[Office]"), rows(activity));
        await(() -> {
            try {
                return groupsInDatabase().equals(List.of("Home", "Office"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        activity = restart();
        expand(activity, "[Home]", "[Office]");
        assertEquals(List.of("[Home]", "192.168.88.1", "[Office]", "10.0.0.2", "10.0.0.1"), rows(activity));
    }

    private static void unlock(MainActivity activity, String password) {
        View page = activity.loginManaged.getView();
        ((EditText) page.findViewById(R.id.passwordText)).setText(password);
        page.findViewById(R.id.unlockButton).performClick();
    }

    @Test
    public void lockedDatabaseOpensWithItsPasswordOnly() throws Exception {
        MainActivity activity = launch();
        save(activity, "10.0.0.1", "admin", "Office");
        // the settings screen's password dialog
        MainActivity.Companion.getDb().setPassword("s3cret");
        activity.getSharedPreferences("mtmp", 0).edit().putBoolean("encrypted", true).commit();

        MainActivity locked = restart();
        View page = locked.loginManaged.getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.dbPasswordContainer).getVisibility());
        unlock(locked, "guess");
        TextView status = page.findViewById(R.id.passwordStatus);
        await(() -> status.getText().toString().equals(locked.getString(R.string.login_bad_password)));
        assertEquals(null, MainActivity.Companion.getDb());

        unlock(locked, "s3cret");
        await(() -> rows(locked).equals(List.of("[Office]")));
        assertEquals(View.GONE, page.findViewById(R.id.dbPasswordContainer).getVisibility());

        // the settings screen removes the password
        MainActivity.Companion.getDb().removePassword();
        locked.getSharedPreferences("mtmp", 0).edit().putBoolean("encrypted", false).commit();
        MainActivity open = restart();
        await(() -> rows(open).equals(List.of("[Office]")));
    }

    @Test
    public void routerListFileWrittenThenReadGivesTheSameRouters() throws Exception {
        // a router list file (CDB) with no routers yet, chosen on the settings screen
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "routers.cdb");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {13, -16, 29, -64});
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit()
                .putString("cdb-uri", Uri.fromFile(file).toString()).commit();
        MainActivity activity = launch();
        await(MainActivity.Companion::hasCdbPassphrase);
        save(activity, "10.0.0.1", "admin", "Office");
        save(activity, "192.168.88.1", "me", "Home");
        // the settings screen gives the file a password
        controller.pause();
        MainActivity.Companion.setCdbPassphrase("s3cret".getBytes(StandardCharsets.UTF_8));
        MainActivity.Companion.setPendingReconnect(true);
        controller.resume();

        MainActivity read = restart();
        unlock(read, "guess");
        TextView status = read.loginManaged.getView().findViewById(R.id.passwordStatus);
        await(() -> status.getText().toString().equals(read.getString(R.string.login_bad_password)));
        unlock(read, "s3cret");
        await(() -> rows(read).size() == 2);
        expand(read, "[Office]", "[Home]");
        assertEquals(List.of("[Office]", "10.0.0.1", "[Home]", "192.168.88.1"), rows(read));
        row(read, "192.168.88.1").findViewById(R.id.body).performClick();
        assertEquals("me", read.loginDetails.getLoginEditText().getText().toString());
        assertEquals("pw-me", read.loginDetails.getPasswordEditText().getText().toString());
    }

    @Test
    public void routerListFileFromAProviderTellingNoBytesAvailableStillLoads() throws Exception {
        NeighborInfo saved = new NeighborInfo();
        saved.setAddressText("10.0.0.7");
        RowGroup lab = new RowGroup();
        lab.setTitle("Lab");
        lab.setGroupId(2);
        byte[] record = saved.toBundle(lab).toBytes(true, false);
        ByteArrayOutputStream cdb = new ByteArrayOutputStream();
        cdb.writeBytes(new byte[] {13, -16, 29, -64, (byte) record.length, (byte) (record.length >> 8), 0, 0});
        cdb.writeBytes(record);
        // a document provider's stream: all bytes come, but available() tells none
        Uri uri = Uri.parse("content://documents.example/routers.cdb");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(cdb.toByteArray()) {
                    @Override
                    public synchronized int available() {
                        return 0;
                    }
                });
        RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit()
                .putString("cdb-uri", uri.toString()).commit();
        MainActivity activity = launch();
        await(() -> rows(activity).size() == 1);
        expand(activity, "[Lab]");
        assertEquals(List.of("[Lab]", "10.0.0.7"), rows(activity));
    }

    /** One field of a .wbx record: [length, 2 bytes low first][key length][key][value]. */
    private static void wbxField(ByteArrayOutputStream out, String key, String value) {
        byte[] v = value.getBytes(StandardCharsets.UTF_8);
        int length = 1 + key.length() + v.length;
        out.write(length & 0xff);
        out.write(length >> 8);
        out.write(key.length());
        out.writeBytes(key.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(v);
    }

    private static void wbxRecord(ByteArrayOutputStream out, String host, String login, String group) {
        wbxField(out, "host", host);
        wbxField(out, "login", login);
        wbxField(out, "pwd", "pw-" + login);
        wbxField(out, "group", group);
        out.write(0);
        out.write(0);
    }

    @Test
    public void wbxFileOpenedByIntentImportsItsRouters() throws Exception {
        ByteArrayOutputStream wbx = new ByteArrayOutputStream();
        wbx.writeBytes(new byte[] {15, 16, -64, -66});
        wbxRecord(wbx, "10.1.1.1", "admin", "Branch");
        wbxRecord(wbx, "10.2.2.2", "ops", "Lab");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "addresses.wbx");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wbx.toByteArray());
        }

        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        androidx.appcompat.app.AlertDialog prompt = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> {
            try {
                return addressesInDatabase().size() == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        MainActivity activity = restart();
        expand(activity, "[Branch]", "[Lab]");
        assertEquals(List.of("[Branch]", "10.1.1.1", "[Lab]", "10.2.2.2"), rows(activity));
        row(activity, "10.2.2.2").findViewById(R.id.body).performClick();
        assertEquals("ops", activity.loginDetails.getLoginEditText().getText().toString());
    }

    @Test
    public void linkStartsASession() throws Exception {
        String session = "com.garlevan.android.tikapp.activities.NorlarixActivity";
        boolean inBuild;
        try {
            Class.forName(session);
            inBuild = true;
        } catch (ClassNotFoundException notYet) {
            inBuild = false;
        }
        assumeTrue("the session activity is not in the build yet", inBuild);
        Uri link = Uri.parse("norlarix://127.0.0.1:8291/admin/admin-pass");
        // a device's resolver finds no content behind the link; Robolectric's wants a stream
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(link, new ByteArrayInputStream(new byte[0]));

        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, link));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(session, started.getComponent().getClassName());
        assertEquals("127.0.0.1:8291", started.getStringExtra("address"));
        assertEquals("admin", started.getStringExtra("login"));
        assertEquals("admin-pass", started.getStringExtra("password"));
    }
}
