package app.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.menu.filter.Router;

import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.activities.NorlarixActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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

/** The home's Tools row and its hidden menus, which take rows off the home. */
@RunWith(RobolectricTestRunner.class)
public class ToolsFragmentTest {
    private RouterStandIn router;
    private NorlarixActivity activity;

    @Before
    public void openSession() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        int port = router.start(0);
        // the board's picture is in the home's cache, so nothing leaves the machine
        File images = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rbimages");
        images.mkdirs();
        Files.copy(Paths.get("src/main/res/drawable/ic_router.png"), new File(images, "RB5009UG+S+.png").toPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NorlarixActivity.class)
                .putExtra("address", "127.0.0.1:" + port)
                .putExtra("login", "admin")
                .putExtra("password", "admin-pass");
        activity = Robolectric.buildActivity(NorlarixActivity.class, intent).setup().get();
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

    private static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return done.getAsBoolean();
    }

    /** The row of the list whose texts include text, or null. */
    private static View row(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("|" + text + "|")) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return "|" + ((TextView) view).getText() + "|";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    @Test
    public void hiddenMenusTakeAHomeRowAway() throws Exception {
        RecyclerView home = content().requireView().findViewById(R.id.recyclerView);
        assertTrue(await(() -> row(home, "Port forwarding") != null));

        row(home, "Tools").findViewById(R.id.header2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ToolsFragment tools = (ToolsFragment) content();
        RecyclerView list = tools.requireView().findViewById(R.id.recycler);
        row(list, "Hidden menus").performClick();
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

        activity.getSupportFragmentManager().popBackStack();
        assertTrue(await(() -> content() instanceof RouterFragment && content().getView() != null));
        RecyclerView after = content().requireView().findViewById(R.id.recyclerView);
        assertTrue(await(() -> row(after, "Files") != null));
        assertFalse(row(after, "Port forwarding") != null);
    }
}
