package app.queue2;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.row;
import static testing.Screens.texts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.network.AddressUtils;
import app.tools.RouterFragment;

import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.activities.NorlarixActivity;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pause.PauseDialog;
import standin.router.RouterData;
import standin.router.RouterStandIn;
import testing.Screens;

/** Kid control: the home's Users row and its users (path 134,2) and devices (134,1) on the router stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserListFragmentTest {
    private RouterStandIn router;
    private NorlarixActivity activity;

    @Before
    public void openHome() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        int port = router.start(0);
        activity = Screens.sessionAtHome(port);
        assertTrue(await(() -> content() instanceof RouterFragment && content().getView() != null));
    }

    @After
    public void stopRouter() {
        router.stop();
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private RecyclerView list() {
        return content().requireView().findViewById(R.id.listView);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens Users from the home, as a user taps its row. */
    private void openUsers() throws InterruptedException {
        RecyclerView home = content().requireView().findViewById(R.id.recyclerView);
        assertTrue(await(() -> row(home, "|Users|") != null));
        row(home, "|Users|").findViewById(R.id.header2).performClick();
        idle();
        assertTrue(await(() -> content() instanceof UserListFragment && row(list(), "|unknown|") != null));
    }

    private void tap(String text, int id) {
        row(list(), text).findViewById(id).performClick();
        idle();
    }

    /** Adds a device to the user whose "Add new device" row is shown, as its dialog is filled in. */
    private void addDevice(String name, String mac) throws InterruptedException {
        tap("|Add new device|", R.id.clickLayout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> inputs = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), inputs);
        // the Name label above the first field reads on the light panel
        View label = ((ViewGroup) inputs.get(0).getParent()).getChildAt(0);
        assertTrue(ColorUtils.calculateContrast(((TextView) label).getCurrentTextColor(), Color.WHITE) > 4.5);
        inputs.get(0).setText(name);
        inputs.get(1).setText(mac);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> !dialog.isShowing() && row(list(), "|" + name + "|") != null));
    }

    private static void collect(View view, List<EditText> inputs) {
        if (view instanceof EditText) {
            inputs.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), inputs);
            }
        }
    }

    @Test
    public void aUserWithTwoDevicesIsPausedResumedAndDeleted() throws Exception {
        openUsers();
        // a new user, named and saved
        content().requireView().findViewById(R.id.fab).performClick();
        idle();
        ((EditText) content().requireView().findViewById(R.id.name_edit2)).setText("carl");
        content().requireView().findViewById(R.id.fab).performClick();
        assertTrue(await(() -> content() instanceof UserListFragment && row(list(), "|carl|") != null));
        tap("|carl|", R.id.menuButton);
        addDevice("phone", "00:00:5E:00:53:20");
        addDevice("laptop", "00:00:5E:00:53:21");

        // paused for 1 h 30 from the selection's pause dialog: the row shows when the pause ends
        content().requireView().findViewById(R.id.miniFab).performClick();
        idle();
        tap("|carl|", R.id.clickLayout);
        content().requireView().findViewById(R.id.fab).performClick();
        idle();
        Dialog pause = ShadowDialog.getLatestDialog();
        assertTrue(pause instanceof PauseDialog);
        pause.findViewById(R.id.buttonDuration).performClick();
        ((EditText) pause.findViewById(R.id.durationMin)).setText("30");
        pause.findViewById(R.id.buttonOk).performClick();
        long end = System.currentTimeMillis() / 1000 + 5400;
        assertTrue(await(() -> row(list(), "|carl|") != null && row(list(), "|carl|").findViewById(R.id.detailLayout).getVisibility() == View.VISIBLE));
        String shown = ((TextView) row(list(), "|carl|").findViewById(R.id.detail)).getText().toString();
        assertTrue(shown, Math.abs(AddressUtils.parseDate(shown, true) - end) <= 5);

        // resumed from its icon
        tap("|carl|", R.id.icon);
        assertTrue(await(() -> row(list(), "|carl|") != null && row(list(), "|carl|").findViewById(R.id.detailLayout).getVisibility() == View.GONE));

        // opened again, the list shows the names typed
        activity.getSupportFragmentManager().popBackStack();
        assertTrue(await(() -> content() instanceof RouterFragment && content().getView() != null));
        openUsers();
        assertTrue(await(() -> row(list(), "|carl|") != null && texts(row(list(), "|carl|")).contains("|(2 devices)|")));
        tap("|carl|", R.id.menuButton);
        assertTrue(row(list(), "|phone|") != null && row(list(), "|laptop|") != null);

        // deleted, with its devices
        tap("|carl|", R.id.clickLayout);
        content().requireView().findViewById(R.id.BTN_ConFirewall).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> content() instanceof UserListFragment && row(list(), "|ben|") != null && row(list(), "|carl|") == null));
        activity.getSupportFragmentManager().popBackStack();
        assertTrue(await(() -> content() instanceof RouterFragment && content().getView() != null));
        openUsers();
        tap("|unknown|", R.id.menuButton);
        assertNull(row(list(), "|carl|"));
        assertNull(row(list(), "|phone|"));
        assertNull(row(list(), "|laptop|"));
    }
}
