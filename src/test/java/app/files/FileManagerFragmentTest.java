package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.activities.NorlarixActivity;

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

import standin.router.RouterData;
import standin.router.RouterStandIn;
import testing.Screens;

/** The router's files (path 72 of the router stand-in, stubs/router) on the session screen. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerFragmentTest {
    private RouterStandIn router;
    private FileManagerFragment files;

    @Before
    public void openFiles() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        NorlarixActivity activity = Screens.session(router.start(0));
        // the drawer's Files group opens the file manager
        Screens.row(Screens.drawer(activity).recyclerView, "|Files|").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        files = (FileManagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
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
}
