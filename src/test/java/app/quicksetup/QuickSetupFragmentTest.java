package app.quicksetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.codes.ProtocolIds;
import app.view.SecureInputRow;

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

import standin.router.RouterData;
import standin.router.RouterStandIn;

/** Quick setup against the router stand-in (stubs/router), opened as the home's quick setup row opens it. */
@RunWith(RobolectricTestRunner.class)
public class QuickSetupFragmentTest {
    private RouterStandIn router;
    private NorlarixActivity activity;

    @Before
    public void openSession() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        int port = router.start(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NorlarixActivity.class)
                .putExtra("address", "127.0.0.1:" + port)
                .putExtra("login", "admin")
                .putExtra("password", "admin-pass");
        activity = Robolectric.buildActivity(NorlarixActivity.class, intent).setup().get();
        assertTrue(await(() -> activity.findViewById(R.id.loading).getVisibility() != View.VISIBLE));
    }

    @After
    public void stopRouter() {
        router.stop();
    }

    private String title() {
        TextView title = activity.findViewById(R.id.titleText);
        return title == null ? "" : title.getText().toString();
    }

    @Test
    public void wirelessPageShowsTheRoutersNetworkName() throws Exception {
        QuickSetupFragment setup = new QuickSetupFragment();
        setup.setWbVc(activity);
        assertTrue(setup.sendConfiguration());
        // the pages read the router's reply, which comes on the connection's thread
        assertTrue(await(() -> QuickSetupFragment.Companion.getMessage().findField(ProtocolIds.AP_SSID).isPresent()));
        activity.showFragment(setup, true);
        assertTrue(await(() -> activity.getString(R.string.qs_page_welcome_title).equals(title())));

        // welcome, country (the router's), internet, local network, then the wireless page, each on the back stack
        int welcome = activity.getSupportFragmentManager().getBackStackEntryCount();
        for (int page = 1; page <= 4; page++) {
            activity.findViewById(R.id.rightButton).performClick();
            int shown = page;
            assertTrue(await(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == welcome + shown));
        }
        assertTrue(await(() -> activity.getString(R.string.qs_page_wireless_title).equals(title())));
        LinearLayout rows = activity.findViewById(R.id.inputViews);
        SecureInputRow ssid = (SecureInputRow) rows.getChildAt(2);
        assertEquals("home-net", ssid.getValue().getText().toString());
        SecureInputRow key = (SecureInputRow) rows.getChildAt(6);
        assertEquals("key-pass", key.getValue().getText().toString());
    }
}
