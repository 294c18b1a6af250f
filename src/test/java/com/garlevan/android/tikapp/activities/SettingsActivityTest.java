package com.garlevan.android.tikapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import androidx.room.Room;

import app.group.NeighborInfo;
import app.group.RowGroup;
import app.menu.filter.Router;

import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.database.AppDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import testing.Screens;

/**
 * The settings screen as a user changes it, each value read back where the app reads it.
 * Default Robolectric config, like MainActivityTest: both start the launcher, whose native library
 * loads into one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    @After
    public void processRestart() {
        // the statics a new process starts with
        MainActivity.Companion.setDb(null);
        MainActivity.Companion.setListShowComments(true);
        MainActivity.Companion.setListShowFlags(true);
        MainActivity.Companion.setListCompact(false);
        MainActivity.Companion.setListTable(false);
        MainActivity.Companion.setThemeStyle(MainActivity.Companion.getTHEME_SYSTEM());
        MainActivity.Companion.setRomonEnabled(false);
        MainActivity.Companion.setCrashOptIn(0);
        Router.hidePasswords = true;
        Router.encoding = "UTF-8";
        Router.AppLocale.applyLocale(RuntimeEnvironment.getApplication(), "en");
    }

    private static SettingsActivity openSettings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        return done.getAsBoolean();
    }

    private static AlertDialog click(Activity activity, int rowId) {
        activity.findViewById(rowId).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static <T extends View> List<T> viewsOf(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                viewsOf(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /** Room refuses the main thread, so the DAO calls run on another one, as the app's do. */
    private static <T> T off(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    @Test
    public void changesOnTheScreenAreReadByTheRestartedLauncher() {
        SettingsActivity settings = openSettings();
        // hide passwords: on by default, the row toggles it off; so with RoMON and crash reports
        click(settings, R.id.toggle_row);
        click(settings, R.id.romon_row);
        click(settings, R.id.crashlytics_row);
        AlertDialog encodings = click(settings, R.id.encoding_row);
        ((Spinner) encodings.findViewById(R.id.spinner)).setSelection(new ArrayList<>(Charset.availableCharsets().keySet()).indexOf("ISO-8859-1"));
        confirm(encodings);
        // list options: compact, table, flags, comments, in the dialog's order
        AlertDialog lists = click(settings, R.id.reset_row);
        List<CheckBox> boxes = viewsOf(lists.getWindow().getDecorView(), CheckBox.class, new ArrayList<>());
        assertEquals(4, boxes.size());
        boxes.get(0).performClick();
        boxes.get(2).performClick();
        confirm(lists);
        // theme: night
        AlertDialog themes = click(settings, R.id.theme_row);
        ((Spinner) themes.findViewById(R.id.spinner)).setSelection(MainActivity.Companion.getTHEME_DARK());
        confirm(themes);
        // language: the screen restarts itself in it
        AlertDialog languages = click(settings, R.id.language_row);
        ((Spinner) languages.findViewById(R.id.spinner)).setSelection(Arrays.asList(Router.AppLocale.supportedLocales).indexOf("ru"));
        confirm(languages);

        processRestart();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(Router.hidePasswords);
        assertEquals("ISO-8859-1", Router.encoding);
        assertEquals(View.VISIBLE, main.loginDetails.getRomonButtonLayout().getVisibility());
        assertTrue(MainActivity.Companion.isCrashOptedIn());
        assertEquals("ru", Router.AppLocale.language);
        assertEquals("ru", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(MainActivity.Companion.getListCompact());
        assertFalse(MainActivity.Companion.getListTable());
        assertFalse(MainActivity.Companion.getListShowFlags());
        assertTrue(MainActivity.Companion.getListShowComments());
        TypedValue statusBar = new TypedValue();
        main.getTheme().resolveAttribute(R.attr.colorStatusBar, statusBar, true);
        assertEquals(0xFF202124, statusBar.data);
        // the tab titles read on the launcher's night background
        TextView tab = Screens.find(main.findViewById(R.id.main_tabs), TextView.class);
        assertTrue(ColorUtils.calculateContrast(tab.getCurrentTextColor(), 0xFF303134) > 4.5);
    }

    @Test
    public void dialogsReadOnANightPhone() {
        // the phone in night mode, the theme left on System default: the screen and its dialogs are dark
        RuntimeEnvironment.setQualifiers("+night");
        AlertDialog themes = click(openSettings(), R.id.theme_row);
        TextView keep = themes.findViewById(R.id.theme_override_switch);
        assertTrue(ColorUtils.calculateContrast(keep.getCurrentTextColor(), Screens.panel(themes)) > 4.5);
    }

    private static NeighborInfo router(String address, String user, String password, String note, long group) {
        NeighborInfo rb = new NeighborInfo();
        rb.setAddressText(address);
        rb.setIdentityBytes(user.getBytes(StandardCharsets.UTF_8));
        rb.setVersionBytes(password.getBytes(StandardCharsets.UTF_8));
        rb.setBoardNameBytes(note.getBytes(StandardCharsets.UTF_8));
        rb.setPriority(group);
        return rb;
    }

    private static AppDatabase memoryDb() {
        return Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class).build();
    }

    /** Each router as group/address/user/password/note. */
    private static List<String> describe(AppDatabase db) throws Exception {
        return off(() -> {
            List<String> rows = new ArrayList<>();
            for (NeighborInfo rb : db.getRouterboardDao().getAll()) {
                String group = "";
                for (RowGroup g : db.getRouterboardGroupDao().getAll()) {
                    if (g.getGroupId() == rb.getPriority()) group = g.getTitle();
                }
                rows.add(group + "/" + rb.getDisplayName() + "/" + new String(rb.getIdentityBytes(), StandardCharsets.UTF_8)
                        + "/" + new String(rb.getVersionBytes(), StandardCharsets.UTF_8)
                        + "/" + new String(rb.getBoardNameBytes(), StandardCharsets.UTF_8));
            }
            rows.sort(null);
            return rows;
        });
    }

    /** Picks the document as the answer to the request the last click made. */
    private static void answerPicker(SettingsActivity settings, Uri document) {
        ShadowActivity shadow = shadowOf(settings);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertNotNull(request);
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(document));
        idle();
    }

    @Test
    public void wbxExportThenImportGivesBackTheRoutersWithTheirPasswords() throws Exception {
        AppDatabase saved = memoryDb();
        off(() -> {
            RowGroup office = new RowGroup();
            office.setTitle("office");
            long officeId = saved.getRouterboardGroupDao().insert(office);
            long first = saved.getRouterboardDao().insert(router("10.0.0.1", "admin", "pa55", "gateway", officeId));
            NeighborInfo head = saved.getRouterboardDao().findByGroupId(officeId);
            head.setNodeId(saved.getRouterboardDao().insert(router("10.0.0.2", "ops", "", "", officeId)));
            saved.getRouterboardDao().update(head);
            return saved.getRouterboardDao().insert(router("fe80::1", "admin", "ключ", "", 0));
        });
        List<String> before = describe(saved);
        MainActivity.Companion.setDb(saved);
        Uri document = Uri.parse("content://documents/address.wbx");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        SettingsActivity settings = openSettings();
        ShadowContentResolver documents = shadowOf(settings.getContentResolver());
        documents.registerOutputStream(document, file);
        settings.findViewById(R.id.export_row).performClick();
        Thread.sleep(300); // the routers load on a thread while the user picks the file
        answerPicker(settings, document);
        // a document provider's stream: all bytes come, but available() tells none
        documents.registerInputStream(document, new ByteArrayInputStream(file.toByteArray()) {
            @Override
            public synchronized int available() {
                return 0;
            }
        });

        AppDatabase fresh = memoryDb();
        MainActivity.Companion.setDb(fresh);
        settings.findViewById(R.id.import_row).performClick();
        answerPicker(settings, document);
        assertTrue(await(() -> {
            try {
                return describe(fresh).size() == before.size();
            } catch (Exception e) {
                return false;
            }
        }));
        assertEquals(before, describe(fresh));
    }

    @Test
    public void databasePasswordSetOnTheScreenRefusesAWrongOne() throws Exception {
        // a launcher opens its database again a second after its start (runRefreshManaged): let
        // those of earlier tests and of this one pass before each step that depends on it
        Thread.sleep(1500);
        processRestart();
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(await(() -> MainActivity.Companion.getDb() != null));
        AppDatabase open = MainActivity.Companion.getDb();
        off(() -> open.getRouterboardDao().insert(router("10.0.0.9", "admin", "", "", 0)));
        Thread.sleep(1200);

        // the launcher's settings button opens the screen
        launcher.findViewById(R.id.main_settings).performClick();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        AlertDialog dialog = click(settings, R.id.password_row);
        List<EditText> fields = viewsOf(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        fields.get(0).setText("s3cret");
        fields.get(1).setText("s3cret");
        confirm(dialog);
        open.close();

        processRestart();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // it tries the default password first, in vain
        Thread.sleep(500);
        assertTrue(await(() -> MainActivity.Companion.getDb() == null));
        View unlock = main.loginManaged.getView().findViewById(R.id.unlockButton);
        TextView status = main.loginManaged.getView().findViewById(R.id.passwordStatus);
        main.loginManaged.getPassword().append("wrong");
        unlock.performClick();
        assertTrue(await(() -> status.getText().toString().equals(main.getString(R.string.login_bad_password))));
        assertNull(MainActivity.Companion.getDb());

        main.loginManaged.getPassword().clear();
        main.loginManaged.getPassword().append("s3cret");
        unlock.performClick();
        assertTrue(await(() -> MainActivity.Companion.getDb() != null));
        assertEquals(1, describe(MainActivity.Companion.getDb()).size());
    }
}
