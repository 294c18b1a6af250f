package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.find;
import static testing.Screens.row;
import static testing.Screens.rows;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.files.ItemFragment;
import app.menu.filter.Router;
import app.menu.message.Message;
import app.menu.message.PendingRequest;

import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.activities.NorlarixActivity;
import com.garlevan.android.tikapp.activities.SettingsActivity;

import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.router.RouterData;
import standin.router.RouterStandIn;
import testing.Screens;

/** The object editor's rows (ItemAdapter in a RecyclerPanel) against the router stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ItemAdapterTest {
    private RouterStandIn router;
    private NorlarixActivity activity;

    @Before
    public void openSession() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        activity = Screens.session(router.start(0));
    }

    @After
    public void stopRouter() {
        router.stop();
        Router.hidePasswords = true;
    }

    private static String label(View row) {
        return ((TextView) row.findViewById(R.id.label_text)).getText().toString();
    }

    private int addresses() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Message[] reply = new Message[1];
        activity.getConnection().sendHandler(new PendingRequest(new Message(true, 0xFE0004, new int[]{20, 1}), m -> {
            reply[0] = m;
            done.countDown();
        }));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return reply[0].getStdObjects().length;
    }

    @Test
    public void newAddressIsTypedInItsRowAndSaved() throws Exception {
        // the drawer's IP group, then its New Address entry, as a user opens it
        rows(Screens.drawer(activity).recyclerView).get(2).performClick();
        rows(Screens.menu(activity).recyclerView).get(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ItemFragment editor = (ItemFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(await(() -> find(editor.requireView(), RecyclerView.class) != null && rows(find(editor.requireView(), RecyclerView.class)).size() >= 2));
        RecyclerView panel = find(editor.requireView(), RecyclerView.class);
        List<View> rows = rows(panel);
        assertEquals("address", label(rows.get(0)));
        assertEquals("interface", label(rows.get(1)));

        // a tap opens the row's field in a dialog; Ok writes it back into the row
        rows.get(0).findViewById(R.id.action_row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        input.setText("203.0.113.1/24");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("203.0.113.1/24", ((TextView) rows(panel).get(0).findViewById(R.id.value_text)).getText().toString());

        int before = addresses();
        editor.requireView().findViewById(R.id.save_button).performClick();
        assertTrue(await(() -> {
            try {
                return addresses() == before + 1;
            } catch (InterruptedException e) {
                return false;
            }
        }));
    }

    /** Whether the entry wlan1-profile, opened from the list the session shows, comes to show the passphrase as text. */
    private boolean showsPassphrase(String text) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = Screens.content(activity).requireView().findViewById(R.id.listView);
        assertTrue(await(() -> row(list, "|name: wlan1-profile|") != null));
        row(list, "|name: wlan1-profile|").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View editor = Screens.content(activity).requireView();
        return await(() -> find(editor, RecyclerView.class) != null && row(find(editor, RecyclerView.class), "|passphrase||" + text + "|") != null);
    }

    @Test
    public void aSecretFieldIsMaskedWithHidePasswordsOnAndShownWithItOff() throws Exception {
        row(Screens.drawer(activity).recyclerView, "|Interfaces|").performClick();
        row(Screens.menu(activity).recyclerView, "|Security Profiles|").performClick();
        assertTrue(Screens.drawerSettles(activity, false));
        assertTrue(showsPassphrase("*****"));
        // the settings screen's Hide passwords row turns it off
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Show the router's secret fields (keys, passphrases) as stars",
                ((TextView) settings.findViewById(R.id.toggle_row).findViewById(R.id.hint_text)).getText().toString());
        settings.findViewById(R.id.toggle_row).performClick();
        settings.finish();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // an editor whose values came in again counts them as set (computeAutoFlag) and asks first
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        assertTrue(showsPassphrase("wifi-pass-1"));
    }
}
