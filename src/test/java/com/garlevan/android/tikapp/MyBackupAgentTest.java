package com.garlevan.android.tikapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.EditText;

import com.garlevan.android.tikapp.activities.MainActivity;
import com.garlevan.android.tikapp.activities.SavedRoutersTest;
import com.garlevan.android.tikapp.activities.SettingsActivity;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBackupDataOutput;

/** The backup agent carries what a user set up on the launcher to a new install of the app. */
@RunWith(RobolectricTestRunner.class)
public class MyBackupAgentTest {
    private static final String[] PREFERENCES = {"login", "settings", "mtmp", "db", "devices"};

    @BeforeClass
    public static void discoveryStaysHere() {
        // the launcher's neighbour discovery probes go to this machine, not the network
        System.setProperty("app.discovery.target", "127.0.0.1:5678");
    }

    @Before
    @After
    public void closeDatabase() throws InterruptedException {
        // a launcher opens its database again a second after its start: let that pass first
        Thread.sleep(1500);
        SavedRoutersTest.closeLauncherDatabase();
    }

    private static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
        return done.getAsBoolean();
    }

    private static ParcelFileDescriptor newState() throws Exception {
        return ParcelFileDescriptor.open(File.createTempFile("backup", ".state"), ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Test
    public void backupCarriesTheSavedRoutersAndSettingsToANewInstall() throws Exception {
        // the launcher: a router saved in a group, notes turned off in the settings
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = launcher.get();
        assertTrue(await(() -> MainActivity.Companion.getDb() != null));
        activity.loginDetails.getConnectToEditText().setText("10.0.0.1");
        activity.loginDetails.getSaveButton().performClick();
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) save.findViewById(R.id.group)).setText("Office");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> activity.getManagedRouterboards().stream().anyMatch(n -> n.getDisplayName().equals("10.0.0.1"))));
        activity.findViewById(R.id.main_settings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.show_note_row).performClick();
        settings.finish();
        launcher.pause().stop().destroy();

        MyBackupAgent agent = BackupAgentController.of(new MyBackupAgent()).create().get();
        BackupDataOutput backup = BackupDataOutputFactory.newInstance();
        agent.onBackup(null, backup, newState());

        // a new install: no preferences, no databases; then the restore
        Context app = RuntimeEnvironment.getApplication();
        closeDatabase();
        for (String name : PREFERENCES) {
            app.getSharedPreferences(name, 0).edit().clear().commit();
        }
        for (File file : app.getDatabasePath("mtrboards").getParentFile().listFiles()) {
            file.delete();
        }
        BackupDataInputBuilder restore = BackupDataInputBuilder.newBuilder();
        for (BackupDataEntity entity : ((ShadowBackupDataOutput) Shadow.extract(backup)).getEntities()) {
            restore.addEntity(entity);
        }
        agent.onRestore(restore.build(), 1, newState());
        for (String name : PREFERENCES) {
            // the new process reads the restored files (this one re-reads them)
            app.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
        }

        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(await(() -> restored.getManagedRouterboards().stream().anyMatch(n -> n.getDisplayName().equals("10.0.0.1"))));
        assertEquals(View.GONE, restored.loginDetails.getNoteEditText().getVisibility());
    }
}
