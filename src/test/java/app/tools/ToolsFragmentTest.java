package app.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.row;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.menu.filter.Router;

import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.activities.NorlarixActivity;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.router.RouterData;
import standin.router.RouterStandIn;
import testing.Screens;

/** The home's Tools row and its hidden menus, which take rows off the home. */
@RunWith(RobolectricTestRunner.class)
public class ToolsFragmentTest {
    private RouterStandIn router;
    private NorlarixActivity activity;

    @Before
    public void openSession() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        int port = router.start(0);
        activity = Screens.sessionAtHome(port);
        assertTrue(await(() -> content() instanceof RouterFragment && content().getView() != null));
    }

    @After
    public void stopRouter() {
        router.stop();
        // the hidden rows are the app's, kept past this session
        Router.packageList.clear();
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void hiddenMenusTakeAHomeRowAway() throws Exception {
        RecyclerView home = content().requireView().findViewById(R.id.recyclerView);
        assertTrue(await(() -> row(home, "|Port forwarding|") != null));

        row(home, "|Tools|").findViewById(R.id.header2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ToolsFragment tools = (ToolsFragment) content();
        RecyclerView list = tools.requireView().findViewById(R.id.recycler);
        row(list, "|Hidden menus|").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the dialog's box for port forwarding, unchecked and saved
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CheckBox portForwarding = null;
        ViewGroup boxes = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            if (((CheckBox) boxes.getChildAt(i)).getText().toString().equals("Port forwarding")) {
                portForwarding = (CheckBox) boxes.getChildAt(i);
            }
        }
        portForwarding.setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // back, as the user goes home
        activity.onBackPressed();
        assertTrue(await(() -> content() instanceof RouterFragment && content().getView() != null));
        RecyclerView after = content().requireView().findViewById(R.id.recyclerView);
        assertTrue(await(() -> row(after, "|Files|") != null));
        assertFalse(row(after, "|Port forwarding|") != null);
    }
}
