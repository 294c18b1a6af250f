package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.activities.NorlarixActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import app.codes.NovaValue;
import app.menu.message.Message;
import app.tools.RouterFragment;
import standin.router.RouterData;
import standin.router.RouterStandIn;

/**
 * The wireless controller's access point settings (paths 88,150-156 of the router stand-in as a
 * dual-band access point), opened from the home's wireless controller row.
 */
@RunWith(RobolectricTestRunner.class)
public class ApConfigFragmentTest {
    private RouterStandIn router;
    private ApConfigFragment ap;
    private NorlarixActivity activity;
    private int port;

    @Before
    public void openFromTheHome() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get("stubs/router/router-data-ap.txt")));
        port = router.start(0);
        // The home looks for the board's picture in its cache before it asks the vendor's site.
        File images = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rbimages");
        images.mkdirs();
        Files.copy(Paths.get("src/main/res/drawable/ic_router.png"), new File(images, "RBD25G-5HPacQD2HPnD.png").toPath());
        activity = testing.Screens.session(port);
        // the home of this board offers the wireless controller's row
        assertTrue(await(() -> screen() instanceof RouterFragment && screen().getView() != null));
        RecyclerView rows = screen().requireView().findViewById(R.id.recyclerView);
        assertTrue(await(() -> testing.Screens.row(rows, "|Wireless access points|") != null));
        testing.Screens.row(rows, "|Wireless access points|").performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        ap = (ApConfigFragment) screen();
        // the pager makes its pages on its first layout, before the router's replies are handled
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @After
    public void stopRouter() {
        router.stop();
    }

    private String text(int id) {
        return ((TextView) ap.requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheSsidPassphraseAndClientsTheRouterHoldsAndSavesOthers() throws Exception {
        assertTrue(await(() -> text(R.id.ssid).equals("home-net")));
        assertTrue(await(() -> ((EditText) ap.requireView().findViewById(R.id.passphrase)).getText().toString().equals("secret-pass-1")));
        assertTrue(await(() -> text(R.id.title_text).equals("Clients: 1")));

        ((EditText) ap.requireView().findViewById(R.id.ssid)).setText("guest-net");
        ((EditText) ap.requireView().findViewById(R.id.ssid5)).setText("guest-net-5g");
        ((EditText) ap.requireView().findViewById(R.id.passphrase)).setText("new-pass-12");
        ap.requireView().findViewById(R.id.fab).performClick();
        // the session ends as the phone joins the new network; the router holds the new names and
        // passphrase
        assertTrue(await(activity::isFinishing));
        app.queue.RouterConnection again = app.queue.RouterConnection.create("127.0.0.1:" + port, (byte) 6, new com.garlevan.android.tikapp.activities.StatusListener());
        assertTrue(again.connect(RuntimeEnvironment.getApplication()));
        assertTrue(again.login("admin", "admin-pass", RuntimeEnvironment.getApplication()) != null);
        Message[] aps = getAll(again, new int[]{88, 152}).getStdObjects();
        assertEquals("guest-net", aps[0].getStringOrDefault(new NovaValue("s2"), ""));
        assertEquals("guest-net-5g", aps[1].getStringOrDefault(new NovaValue("s2"), ""));
        assertEquals("new-pass-12", getAll(again, new int[]{88, 150}).getStdObjects()[0].getStringOrDefault(new NovaValue("s4"), ""));
        again.close();
    }

    @Test
    public void aShortPassphraseSavedAtThePromptKeepsTheScreenWithItsError() throws Exception {
        EditText passphrase = ap.requireView().findViewById(R.id.passphrase);
        assertTrue(await(() -> passphrase.getText().toString().equals("secret-pass-1")));
        passphrase.setText("short");
        ap.requireView().findViewById(R.id.leftButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(ap, screen());
        assertEquals(activity.getString(R.string.wlan_error_ap_password_invalid),
                String.valueOf(((TextInputLayout) ap.requireView().findViewById(R.id.passphrase_layout)).getError()));
    }

    private static Message getAll(app.queue.RouterConnection connection, int[] path) throws InterruptedException {
        AtomicReference<Message> reply = new AtomicReference<>();
        connection.sendAsync(new Message(true, 0xFE0004, path), reply::set);
        assertTrue(await(() -> reply.get() != null));
        return reply.get();
    }
}
