package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.activities.NorlarixActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.router.RouterData;
import standin.router.RouterStandIn;
import testing.Screens;

/** The router's files (path 72 of the router stand-in, stubs/router) on the session screen. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerFragmentTest {
    private RouterStandIn router;
    private NorlarixActivity activity;
    private FileManagerFragment files;

    @Before
    public void openFiles() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        activity = Screens.session(router.start(0));
        // the drawer's Files group opens the file manager
        Screens.row(Screens.drawer(activity).recyclerView, "|Files|").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        files = (FileManagerFragment) Screens.content(activity);
    }

    @After
    public void stopRouter() {
        router.stop();
    }

    /** The names of the rows shown. */
    private List<String> rows() {
        files.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        files.recyclerView.layout(0, 0, 480, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < files.recyclerView.getChildCount(); i++) {
            names.add(((TextView) files.recyclerView.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return names;
    }

    @Test
    public void rootListsItsFoldersFirstAndAFolderOpensOnTap() throws Exception {
        // flash/notes.txt is in the folder flash, so the root shows only what has no parent
        assertTrue(await(() -> rows().equals(Arrays.asList("flash", "backup.rsc"))));
        files.recyclerView.getChildAt(0).performClick();
        assertTrue(await(() -> rows().equals(Arrays.asList("flash/notes.txt"))));
        assertEquals("/flash/", files.folderPath.getText().toString());
        // Back goes one folder up
        assertTrue(Screens.drawerSettles(activity, false));
        activity.onBackPressed();
        assertTrue(await(() -> rows().equals(Arrays.asList("flash", "backup.rsc"))));
        assertSame(files, Screens.content(activity));
    }

    @Test
    public void madeFolderIsListedWithTheOthers() throws Exception {
        assertTrue(await(() -> rows().size() == 2));
        files.miniFab.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        LinearLayout layout = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) layout.getChildAt(0)).setText("logs");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> rows().equals(Arrays.asList("flash", "logs", "backup.rsc"))));
    }

    @Test
    public void searchTextDeletedToEmptyListsEveryItemAgain() throws Exception {
        assertTrue(await(() -> rows().size() == 2));
        files.searchBtn.performClick();
        files.searchText.setText("b");
        assertTrue(await(() -> rows().equals(Arrays.asList("backup.rsc"))));
        files.searchText.setText("");
        assertTrue(await(() -> rows().equals(Arrays.asList("flash", "backup.rsc"))));
    }

    @Test
    public void emptyFolderIsDeletedAsEmptyThoughAFileNameHoldsItsName() throws Exception {
        assertTrue(await(() -> rows().size() == 2));
        files.miniFab.performClick();
        AlertDialog made = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) ((LinearLayout) shadowOf(made).getView()).getChildAt(0)).setText("notes");
        made.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        row("notes").findViewById(R.id.background).performLongClick();
        Screens.tapPopupItem("Delete");
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Delete the empty folder notes?", message.getText().toString());
    }

    /** The row named name, once it is shown. */
    private View row(String name) throws InterruptedException {
        assertTrue(rows().toString(), await(() -> rows().contains(name)));
        return files.recyclerView.getChildAt(rows().indexOf(name));
    }

    /** Opens the file of the row named name into a document, whose bytes it returns once they are written. */
    private String open(String name) throws Exception {
        row(name).performClick();
        Screens.tapPopupItem("Open");
        Uri document = Uri.parse("content://documents/opened");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(document, bytes);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(document));
        assertTrue(await(() -> bytes.size() > 0));
        return bytes.toString("UTF-8");
    }

    @Test
    public void openedFileIsSavedWithTheRoutersBytes() throws Exception {
        row("flash").performClick();
        assertEquals("hello router", open("flash/notes.txt"));
    }

    @Test
    public void uploadedFileIsListedWithTheDateAndTypeOfItsKind() throws Exception {
        files.fab.performClick();
        Uri document = Uri.parse("content://documents/hello-upload.txt");
        shadowOf(activity.getContentResolver()).registerInputStream(document, new ByteArrayInputStream("hi".getBytes()));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(document));

        View uploaded = row("hello-upload.txt");
        assertEquals("text", ((TextView) uploaded.findViewById(R.id.typeText)).getText().toString());
        assertFalse(((TextView) uploaded.findViewById(R.id.dateText)).getText().toString().endsWith("1970 00:00:00"));
    }

    @Test
    public void movedFileOpensInItsNewFolderAndDeletedFileLeavesIt() throws Exception {
        row("flash").performClick();
        row("flash/notes.txt").performClick();
        Screens.tapPopupItem("Move");
        files.backButton.performClick();
        files.moveOkBtn.performClick();
        assertEquals("hello router", open("notes.txt"));

        row("notes.txt").performClick();
        Screens.tapPopupItem("Delete");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> rows().equals(Arrays.asList("flash", "backup.rsc"))));
    }
}
