package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.Screens.await;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.activities.NorlarixActivity;

import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.menu.message.Message;
import app.tools.RouterFragment;
import standin.router.RouterData;
import standin.router.RouterStandIn;
import testing.Screens;

/**
 * The wireless screen of the home's wireless row: its settings (path 20,0 and the security profile
 * of 88,14, the frequencies of 88,3) and its clients (88,1) on the router stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WlanSetupFragmentTest {
    private static final int GET = 0xFE0010;
    private RouterStandIn router;
    private NorlarixActivity activity;
    private View wlan;

    @Before
    public void openFromTheHome() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        int port = router.start(0);
        activity = Screens.sessionAtHome(port);
        assertTrue(await(() -> screen() instanceof RouterFragment && screen().getView() != null));
        RecyclerView rows = screen().requireView().findViewById(R.id.recyclerView);
        assertTrue(await(() -> Screens.row(rows, "|wlan1 (home-wifi)|") != null));
        Screens.row(rows, "|wlan1 (home-wifi)|").performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen() instanceof WlanSetupFragment);
        // the pager makes its pages on its first layout, before the router's replies are handled
        layout();
        wlan = screen().requireView();
    }

    /** Lays the screen out tall enough for all its rows. */
    private boolean layout() {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 2000);
        return true;
    }

    @After
    public void stopRouter() {
        router.stop();
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private String text(int id) {
        return ((TextView) wlan.findViewById(id)).getText().toString();
    }

    private String error(int id) {
        return String.valueOf(((TextInputLayout) wlan.findViewById(id)).getError());
    }

    private Message get(int[] path, int index) throws InterruptedException {
        AtomicReference<Message> reply = new AtomicReference<>();
        Message request = new Message(true, GET, path);
        request.setIndex(index);
        activity.getConnection().sendAsync(request, reply::set);
        assertTrue(await(() -> reply.get() != null));
        return reply.get();
    }

    @Test
    public void showsTheSettingsAndClientsWithVendorsAndSavesAnotherSsidPasswordAndChannel() throws Exception {
        assertTrue(await(() -> text(R.id.ssid).equals("home-wifi")));
        assertTrue(await(() -> text(R.id.passphrase).equals("wifi-pass-1")));
        // the clients, named by their MAC address blocks' owners (res/raw/voui.bin)
        assertTrue(await(() -> layout() && Screens.texts(wlan).contains("|Apple|") && Screens.texts(wlan).contains("|Dell Inc.|")));
        Spinner channel = wlan.findViewById(R.id.frequency_spinner);
        assertTrue(await(() -> channel.getCount() == 4 && channel.getSelectedItem().toString().equals("2437 MHz")));

        // an empty name and a short passphrase: each error under its own field
        ((TextView) wlan.findViewById(R.id.ssid)).setText("");
        ((TextView) wlan.findViewById(R.id.passphrase)).setText("short");
        wlan.findViewById(R.id.fab).performClick();
        assertEquals("Enter a network name", error(R.id.ssid_layout));
        assertEquals("The passphrase must be 8 to 64 characters long", error(R.id.passphrase_layout));

        ((TextView) wlan.findViewById(R.id.ssid)).setText("guest-wifi");
        ((TextView) wlan.findViewById(R.id.passphrase)).setText("new-pass-12");
        channel.setSelection(3);
        wlan.findViewById(R.id.fab).performClick();

        String ssid = "";
        for (int i = 0; i < 20 && !ssid.equals("guest-wifi"); i++) {
            ssid = get(new int[]{20, 0}, 3).getStringOrDefault(new app.codes.NovaValue("s7D3"), "");
        }
        assertEquals("guest-wifi", ssid);
        assertEquals(2462, get(new int[]{20, 0}, 3).getIntOrDefault(new app.codes.NovaValue("u7D4"), -1));
        assertEquals("new-pass-12", get(new int[]{88, 14}, 1).getStringOrDefault(new app.codes.NovaValue("s4"), ""));
    }
}
