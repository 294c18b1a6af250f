package app.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.activities.NorlarixActivity;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.router.RouterData;
import standin.router.RouterStandIn;
import testing.Screens;

/** The session's home against the router stand-in (stubs/router) on a free port of 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RouterFragmentTest {
    private RouterStandIn router;
    private int port;

    @Before
    public void startRouter() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        port = router.start(0);
        Screens.cacheBoardPicture();
    }

    @After
    public void stopRouter() {
        router.stop();
    }

    /** The session as the launcher starts it. */
    private NorlarixActivity session(String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NorlarixActivity.class)
                .putExtra("address", "127.0.0.1:" + port)
                .putExtra("login", "admin")
                .putExtra("password", password);
        return Robolectric.buildActivity(NorlarixActivity.class, intent).setup().get();
    }

    private static Fragment home(NorlarixActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void loginShowsTheHomeWithTheRoutersIdentityBoardAndVersion() throws Exception {
        NorlarixActivity activity = session("admin-pass");
        assertTrue(await(() -> home(activity) instanceof RouterFragment && home(activity).getView() != null));
        Fragment home = home(activity);
        assertEquals("Identity: stand-in", text(home, R.id.rbIdentity));
        assertEquals("Model: RB5009UG+S+", text(home, R.id.rbModel));
        assertEquals("Version: 7.20rc1", text(home, R.id.rbVersion));
        // its status row shows the uptime that the service the session starts polls (the host
        // starts it as the session asked)
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(com.garlevan.android.tikapp.services.ConnectionService.class.getName(), started.getComponent().getClassName());
        org.robolectric.android.controller.ServiceController<com.garlevan.android.tikapp.services.ConnectionService> service =
                Robolectric.buildService(com.garlevan.android.tikapp.services.ConnectionService.class, started).create().startCommand(0, 1);
        androidx.recyclerview.widget.RecyclerView rows = home.requireView().findViewById(R.id.recyclerView);
        assertTrue(await(() -> {
            rows.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 4000);
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView uptime = rows.getChildAt(i).findViewById(app.resources.ViewIds.uptime);
                if (uptime != null && uptime.getText().toString().equals("1d 02:03:04")) {
                    return true;
                }
            }
            return false;
        }));
        service.destroy();
    }

    @Test
    public void theHomeListsTheRoutersWirelessAndLteInterfacesAndTheLteRowOpensItsScreen() throws Exception {
        NorlarixActivity activity = testing.Screens.session(port);
        assertTrue(await(() -> home(activity) instanceof RouterFragment && home(activity).getView() != null));
        androidx.recyclerview.widget.RecyclerView rows = home(activity).requireView().findViewById(R.id.recyclerView);
        assertTrue(await(() -> testing.Screens.row(rows, "wlan1 (home-wifi)") != null));
        // no blank row: the home draws a row for the wireless and LTE interfaces, none for the wired
        assertTrue(await(() -> testing.Screens.rows(rows).stream().allMatch(row -> testing.Screens.texts(row).replace("|", "").length() > 0)));
        // the LTE row: its access technology, and its signal rated from the level (-92 dBm) and
        // the quality (-120 tenths of a dB)
        android.view.View lte = testing.Screens.row(rows, "LTE");
        assertTrue(testing.Screens.texts(lte), testing.Screens.texts(lte).contains("Signal: fair\r\nQuality: good"));
        lte.performClick();
        assertTrue(await(() -> home(activity) instanceof app.lte.LteApnFragment));
    }

    @Test
    public void theInternetRowNamesTheUplinkAndItsAddressAndTheTrafficRowItsRate() throws Exception {
        NorlarixActivity activity = testing.Screens.session(port);
        assertTrue(await(() -> home(activity) instanceof RouterFragment && home(activity).getView() != null));
        androidx.recyclerview.widget.RecyclerView rows = home(activity).requireView().findViewById(R.id.recyclerView);
        assertTrue(await(() -> {
            android.view.View internet = testing.Screens.row(rows, "|Connected to the internet through ether1|");
            return internet != null && testing.Screens.texts(internet).contains("|192.0.2.1|");
        }));
        // the uplink's counters, polled each second, grow at 96000 and 24000 bits per second
        assertTrue(await(() -> {
            android.view.View traffic = testing.Screens.row(rows, "|ether1|");
            return traffic != null && testing.Screens.texts(traffic).matches(".*\\|Download: [1-9][0-9]* kbps Upload: [1-9][0-9]* kbps\\|.*");
        }));
    }

    @Test
    public void theUpdateRowInstallsTheLatestVersionThenTheRouterRebootsAndAnswersAgain() throws Exception {
        NorlarixActivity activity = testing.Screens.session(port);
        assertTrue(await(() -> home(activity) instanceof RouterFragment && home(activity).getView() != null));
        androidx.recyclerview.widget.RecyclerView rows = home(activity).requireView().findViewById(R.id.recyclerView);
        assertTrue(await(() -> testing.Screens.row(rows, "|Update available: 7.20rc1 → 7.20|") != null));
        testing.Screens.row(rows, "|Update available: 7.20rc1 → 7.20|").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // the dialog follows the install, then the session ends as the router reboots
        assertTrue(await(() -> ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().equals("installing 7.20")));
        assertTrue(await(activity::isFinishing));
        assertEquals("The router rebooted", ShadowToast.getTextOfLatestToast());
        // its links drop, and it answers again after a short time, with the version it installed
        assertTrue(await(() -> !answers(port)));
        assertTrue(await(() -> answers(port)));
        app.queue.RouterConnection again = app.queue.RouterConnection.create("127.0.0.1:" + port, (byte) 6, new com.garlevan.android.tikapp.activities.StatusListener());
        assertTrue(again.connect(RuntimeEnvironment.getApplication()));
        assertEquals("7.20", again.login("admin", "admin-pass", RuntimeEnvironment.getApplication()).getStringOrDefault(app.queue.RouterConnection.VERSION, ""));
        again.close();
    }

    private static boolean answers(int port) {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    @Test
    public void theRouterCheckDisablesEachFirewallRuleThatMatchesItsRule() throws Exception {
        // a bad scheduler script, and two firewall rules that accept port 5678 on input
        java.nio.file.Path file = java.nio.file.Files.createTempFile(Paths.get("stubs/router"), "check", ".txt");
        java.nio.file.Files.write(file, (new String(java.nio.file.Files.readAllBytes(Paths.get(RouterStandIn.DEFAULT_DATA)))
                + "\npath 20,3\nobject 1 u1=0; s2=input; U3=5678,5678\nobject 2 u1=0; s2=input; U3=5678,5678\n"
                + "path 48,3\nobject 1 STD_NAME=bad; s12D=/tool fetch url=http://spacewb.tech/x\n").getBytes());
        RouterData data = RouterData.load(file);
        java.nio.file.Files.delete(file);
        router.stop();
        router = new RouterStandIn(data);
        port = router.start(0);
        NorlarixActivity activity = testing.Screens.session(port);
        // the check's dialog, then its list of fixes, confirmed once the scan is done
        assertTrue(await(() -> dialogView(R.id.url_button) != null));
        dialogView(R.id.confirm_button).performClick();
        assertTrue(await(() -> dialogView(R.id.progress_bar) != null && dialogView(R.id.confirm_button).getVisibility() == android.view.View.VISIBLE));
        dialogView(R.id.confirm_button).performClick();
        // the fixes went out before this request on the same connection
        java.util.concurrent.atomic.AtomicReference<app.menu.message.Message> rules = new java.util.concurrent.atomic.AtomicReference<>();
        activity.getConnection().sendAsync(new app.menu.message.Message(true, 0xFE0004, new int[]{20, 3}), rules::set);
        assertTrue(await(() -> rules.get() != null));
        for (app.menu.message.Message rule : rules.get().getStdObjects()) {
            assertTrue(rule.getBooleanOrDefault(app.codes.NovaValue.BOOL_ATTR_4, false));
        }
    }

    private static android.view.View dialogView(int id) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null ? dialog.findViewById(id) : null;
    }

    @Test
    public void aWrongPasswordFinishesTheSessionWithTheRoutersError() throws Exception {
        NorlarixActivity activity = session("wrong");
        assertTrue(await(activity::isFinishing));
        assertEquals("invalid user name or password", ShadowToast.getTextOfLatestToast());
    }
}
