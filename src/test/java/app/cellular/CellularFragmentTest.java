package app.cellular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.row;
import static testing.Screens.texts;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.activities.NorlarixActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.router.ProfileServer;
import standin.router.RouterData;
import standin.router.RouterStandIn;
import testing.OpenedCamera;
import testing.Screens;

/**
 * A profile download from the SIM screen's + button: the router stand-in's cellular service names
 * the host of the activation code, which the phone reaches over its cellular network (the profile
 * server stand-in on 127.0.0.1, whose name server the network names) and relays.
 */
@RunWith(RobolectricTestRunner.class)
public class CellularFragmentTest {
    private RouterStandIn router;
    private ProfileServer profileServer;
    private NorlarixActivity activity;

    @Before
    public void openSession() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        profileServer = ProfileServer.load(Paths.get(ProfileServer.DEFAULT_DATA));
        int port = profileServer.start(0);
        System.setProperty("app.cellular.dns.port", String.valueOf(port));
        System.setProperty("app.cellular.host.port", String.valueOf(port));
        // the phone's one network, a cellular one whose name server is on this machine
        ShadowConnectivityManager networks = shadowOf((ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        networks.clearAllNetworks();
        Network cellular = ShadowNetwork.newInstance(100);
        networks.addNetwork(cellular, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        networks.setNetworkCapabilities(cellular, capabilities);
        LinkProperties link = new LinkProperties();
        link.addDnsServer(InetAddress.getByName("127.0.0.1"));
        networks.setLinkProperties(cellular, link);
        activity = Screens.sessionAtHome(router.start(0));
    }

    @After
    public void stop() {
        router.stop();
        profileServer.stop();
        System.clearProperty("app.cellular.dns.port");
        System.clearProperty("app.cellular.host.port");
    }

    /** The activation code's field of the screen that the SIM screen's + button opens. */
    private EditText addProfile() throws InterruptedException {
        Screens.homeRow(activity, "|SIM cards|").performClick();
        assertTrue(await(() -> activity.findViewById(R.id.floating_button) != null));
        activity.findViewById(R.id.floating_button).performClick();
        assertTrue(await(() -> activity.findViewById(R.id.first_input_layout) != null));
        return Screens.find(activity.findViewById(R.id.first_input_layout), EditText.class);
    }

    @Test
    public void downloadsTheProfileOfATypedActivationCode() throws Exception {
        addProfile().setText("LPA:1$localhost$TRAVEL-3");
        activity.findViewById(R.id.main_button).performClick();

        // the profile server's answer, for the user to confirm
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("|operator-c||ICCID: 8900000000000000003||SPN: Operator C|")));
        Dialog question = ShadowDialog.getLatestDialog();
        question.findViewById(R.id.cancel_button).performClick(); // its "Yes"
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != question
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("|The profile was added.|")));
        ShadowDialog.getLatestDialog().findViewById(R.id.action_button).performClick();
        assertTrue(await(() -> activity.findViewById(R.id.recycler_view) != null));
        RecyclerView profiles = activity.findViewById(R.id.recycler_view);
        assertTrue(await(() -> row(profiles, "|operator-c|") != null));
    }

    @Test
    @Config(shadows = OpenedCamera.class)
    public void scansAnActivationCodeAndCancelsItsDownloadWhenTheUserSaysNo() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        EditText code = addProfile();
        activity.findViewById(R.id.option_image_button).performClick();
        // the user lets the app use the camera, and holds the code's QR image in front of it
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Camera.Size size = OpenedCamera.last.getParameters().getPreviewSize();
        BitMatrix qr = new QRCodeWriter().encode("LPA:1$localhost$DATA-4", BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(OpenedCamera.last).invokePreviewCallback(frame);
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> code.getText().toString().equals("LPA:1$localhost$DATA-4")));

        activity.findViewById(R.id.main_button).performClick();
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("|operator-d|")));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick(); // its "No"
        assertTrue(await(() -> texts(activity.findViewById(R.id.status_layout)).contains("|Download cancelled by the user|")));
        activity.findViewById(R.id.toolbar_button).performClick();
        assertTrue(await(() -> activity.findViewById(R.id.recycler_view) != null));
        RecyclerView profiles = activity.findViewById(R.id.recycler_view);
        assertTrue(await(() -> row(profiles, "|operator-b|") != null));
        assertNull(row(profiles, "|operator-d|"));
    }

    @Test
    public void showsTheErrorWhenTheProfileHostRefusesTheConnection() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("app.cellular.host.port", String.valueOf(closed.getLocalPort()));
        }
        addProfile().setText("LPA:1$localhost$TRAVEL-3");
        activity.findViewById(R.id.main_button).performClick();
        assertTrue(await(() -> texts(activity.findViewById(R.id.status_layout)).contains("Connection refused")));
    }
}
