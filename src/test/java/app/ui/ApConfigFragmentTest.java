package app.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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

/** The wireless controller's access point settings (paths 88,150-156 of the router stand-in). */
@RunWith(RobolectricTestRunner.class)
public class ApConfigFragmentTest {
    private RouterStandIn router;
    private ApConfigFragment ap;

    @Before
    public void openScreen() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        int port = router.start(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NorlarixActivity.class)
                .putExtra("address", "127.0.0.1:" + port)
                .putExtra("login", "admin")
                .putExtra("password", "admin-pass");
        NorlarixActivity activity = Robolectric.buildActivity(NorlarixActivity.class, intent).setup().get();
        assertTrue(await(() -> activity.findViewById(R.id.loading).getVisibility() != View.VISIBLE));
        ap = new ApConfigFragment();
        ap.setConnection(activity.getConnection());
        activity.showFragment(ap, true);
        activity.getSupportFragmentManager().executePendingTransactions();
        // the pager makes its pages on its first layout, before the router's replies are handled
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    @After
    public void stopRouter() {
        router.stop();
    }

    private String text(int id) {
        return ((TextView) ap.requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheSsidPassphraseAndClientsTheRouterHolds() throws Exception {
        assertTrue(await(() -> text(R.id.ssid).equals("home-net")));
        assertTrue(await(() -> ((EditText) ap.requireView().findViewById(R.id.passphrase)).getText().toString().equals("secret-pass-1")));
        assertTrue(await(() -> text(R.id.title_text).equals("Clients: 1")));
    }
}
