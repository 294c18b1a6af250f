package app.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.content;
import static testing.Screens.row;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.files.FileManagerFragment;
import app.resources.ViewIds;

import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.activities.NorlarixActivity;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.router.RouterData;
import standin.router.RouterStandIn;
import testing.Screens;

/** The home's Tools that run on the router (reboot, shutdown, reset, password) and the file manager's backup. */
@RunWith(RobolectricTestRunner.class)
public class SystemToolsTest {
    private RouterStandIn router;
    private int port;
    private NorlarixActivity activity;

    @Before
    public void openHome() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        port = router.start(0);
        activity = Screens.sessionAtHome(port);
        assertTrue(await(this::atHome));
    }

    private boolean atHome() {
        return content(activity) instanceof RouterFragment && content(activity).getView() != null;
    }

    /** Taps the home's row that shows text. */
    private void openHomeRow(String text) throws InterruptedException {
        Screens.homeRow(activity, "|" + text + "|").findViewById(R.id.header2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopRouter() {
        router.stop();
    }

    /** The Tools list, opened from the home. */
    private RecyclerView tools() throws InterruptedException {
        openHomeRow("Tools");
        return content(activity).requireView().findViewById(R.id.recycler);
    }

    /** Taps the tool titled title and returns the dialog it asks in. */
    private static AlertDialog tap(RecyclerView tools, String title) {
        row(tools, "|" + title + "|").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<EditText> editTexts(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                editTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static void changePassword(RecyclerView tools, String old, String now) {
        AlertDialog dialog = tap(tools, "Change password");
        List<EditText> fields = editTexts(dialog.findViewById(R.id.custom), new ArrayList<>());
        fields.get(0).setText(old);
        fields.get(1).setText(now);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the router takes a connection on its port. */
    private boolean answers() {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private boolean logsIn(String password) throws InterruptedException {
        return Screens.login(port, password).getMenuIndex() != null;
    }

    @Test
    public void changedPasswordIsTheOneTheNextLoginNeeds() throws Exception {
        changePassword(tools(), "admin-pass", "new-pass");
        assertTrue(logsIn("new-pass"));
        assertFalse(logsIn("admin-pass"));
    }

    @Test
    public void wrongOldPasswordIsRefusedWithTheRoutersError() throws Exception {
        changePassword(tools(), "not-the-password", "new-pass");
        assertTrue(await(() -> "old password is not valid".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(logsIn("admin-pass"));
    }

    @Test
    public void rebootEndsTheSessionAndTheRouterAnswersAgain() throws Exception {
        tap(tools(), "Reboot").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals("Rebooting", ShadowToast.getTextOfLatestToast());
        assertTrue(await(() -> !answers()));
        assertTrue(await(this::answers));
        assertTrue(logsIn("admin-pass"));
    }

    @Test
    public void shutdownLeavesTheRouterSilentUntilItIsStartedAgain() throws Exception {
        tap(tools(), "Shutdown").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals("Shutting down", ShadowToast.getTextOfLatestToast());
        assertTrue(await(() -> !answers()));
        Thread.sleep(3000); // longer than a reboot keeps it silent
        assertFalse(answers());
        router.start(port);
        assertTrue(logsIn("admin-pass"));
    }

    @Test
    public void resetConfigurationBringsBackTheSeedPassword() throws Exception {
        RecyclerView tools = tools();
        changePassword(tools, "admin-pass", "new-pass");
        tap(tools, "Reset configuration").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(await(() -> !answers()));
        assertTrue(await(this::answers));
        assertTrue(logsIn("admin-pass"));
    }

    /** Runs the file manager menu's command titled title on the file name. */
    private void backupCommand(String title, String name) throws Exception {
        openHomeRow("Files");
        FileManagerFragment files = (FileManagerFragment) content(activity);
        files.menuBtn.performClick();
        Screens.tapPopupItem(title);
        View command = content(activity).requireView();
        Screens.find(command.findViewById(ViewIds.topContainer), EditText.class).setText(name);
        command.findViewById(ViewIds.actionButton).performClick();
        assertTrue(await(() -> content(activity) instanceof FileManagerFragment));
        activity.onBackPressed();
        assertTrue(await(this::atHome));
    }

    @Test
    public void restoredBackupBringsBackThePasswordItWasMadeWith() throws Exception {
        backupCommand("Backup", "before");
        RecyclerView tools = tools();
        changePassword(tools, "admin-pass", "new-pass");
        activity.onBackPressed();
        assertTrue(await(this::atHome));
        backupCommand("Restore", "before.backup");
        assertTrue(logsIn("admin-pass"));
        assertFalse(logsIn("new-pass"));
    }
}
