package app.quicksetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.row;
import static testing.Screens.texts;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.tools.RouterFragment;
import app.view.SecureInputRow;
import app.view.TripleTextRow;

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
import org.robolectric.shadows.ShadowDialog;

import standin.router.RouterData;
import standin.router.RouterStandIn;
import testing.Screens;

/** Quick setup against the router stand-in (stubs/router), from the home's Quick setup row. */
@RunWith(RobolectricTestRunner.class)
public class QuickSetupFragmentTest {
    private RouterStandIn router;
    private int port;
    private NorlarixActivity activity;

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

    /** Logs in as admin and opens Quick setup from the home. */
    private void openQuickSetup(String password) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NorlarixActivity.class)
                .putExtra("address", "127.0.0.1:" + port)
                .putExtra("login", "admin")
                .putExtra("password", password);
        activity = Robolectric.buildActivity(NorlarixActivity.class, intent).setup().get();
        assertTrue(await(() -> content() instanceof RouterFragment && content().getView() != null));
        RecyclerView home = content().requireView().findViewById(R.id.recyclerView);
        assertTrue(await(() -> row(home, "|Quick setup|") != null));
        row(home, "|Quick setup|").findViewById(R.id.header2).performClick();
        assertTrue(await(() -> activity.getString(R.string.qs_page_welcome_title).equals(text(R.id.titleText))));
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private String text(int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    private LinearLayout rows() {
        return activity.findViewById(R.id.inputViews);
    }

    private String value(int row) {
        return ((SecureInputRow) rows().getChildAt(row)).getValue().getText().toString();
    }

    private void type(int row, String text) {
        ((SecureInputRow) rows().getChildAt(row)).getValue().setText(text);
    }

    /** Next, and the page whose title it shows. */
    private void next(int title) throws InterruptedException {
        activity.findViewById(R.id.rightButton).performClick();
        assertTrue(await(() -> activity.getString(title).equals(text(R.id.titleText))));
    }

    /** Next on a page that refuses what it holds: it stays, with its message. */
    private void refused(String message) throws InterruptedException {
        activity.findViewById(R.id.rightButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(message, text(R.id.text2));
    }

    /** Taps the row's choice and picks the item that reads item. */
    private void choose(int row, String item) {
        ((TripleTextRow) rows().getChildAt(row)).getBackgroundView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().trim().equals(item)) {
                items.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wizardSavesCountryStaticAddressSsidAndPasswordOnTheRouter() throws Exception {
        openQuickSetup("admin-pass");
        // the router's country (428), then the one picked
        next(R.string.qs_page_country_title);
        assertTrue(texts(rows()).contains("|Latvia|"));
        choose(0, "Germany");
        assertTrue(texts(rows()).contains("|Germany|"));
        next(R.string.qs_page_internet_title);
        choose(0, "Static");
        type(1, "192.168.50.1");
        type(3, "not-an-ip");
        refused("Gateway: enter an IPv4 address");
        type(3, "192.168.50.254");
        next(R.string.qs_page_lan_title);
        next(R.string.qs_page_wireless_title);
        type(2, "");
        refused("Enter a network name");
        type(2, "garden-net");
        next(R.string.qs_page_password_title);
        type(0, "new-pass");
        type(1, "new-past");
        refused("Passwords do not match");
        type(1, "new-pass");
        next(R.string.qs_page_summary_title);
        String summary = texts(rows());
        assertTrue(summary, summary.contains("|Germany|") && summary.contains("|Static|")
                && summary.contains("|2.4GHz: garden-net (Visible)\n5GHz: home-net-5 (Visible)|") && summary.contains("|Set|"));
        next(R.string.qs_page_done_title);
        activity.findViewById(R.id.rightButton).performClick();
        assertTrue(await(() -> activity.isFinishing()));

        // the router keeps them: the new password logs in, and the wizard shows what was applied
        openQuickSetup("new-pass");
        next(R.string.qs_page_country_title);
        assertTrue(texts(rows()).contains("|Germany|"));
        next(R.string.qs_page_internet_title);
        assertTrue(texts(rows()).contains("|Static|"));
        assertEquals("192.168.50.1", value(1));
        assertEquals("192.168.50.254", value(3));
        next(R.string.qs_page_lan_title);
        next(R.string.qs_page_wireless_title);
        assertEquals("garden-net", value(2));
    }
}
