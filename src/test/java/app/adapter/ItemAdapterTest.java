package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.codes.NovaValue;
import app.files.ItemFragment;
import app.files.NorlarixMenuFragment;
import app.menu.message.Message;
import app.menu.message.PendingRequest;
import app.tools.RouterFragment;

import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.activities.NorlarixActivity;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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

/** The object editor's rows (ItemAdapter in a RecyclerPanel) against the router stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ItemAdapterTest {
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
        assertTrue(await(() -> activity.getMenuIndex() != null));
    }

    @After
    public void stopRouter() {
        router.stop();
    }

    private static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return done.getAsBoolean();
    }

    private static RecyclerView find(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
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
        new RouterFragment().showMenu(activity);
        shadowOf(Looper.getMainLooper()).idle();
        NorlarixMenuFragment drawer = (NorlarixMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menuFrame);
        rows(drawer.recyclerView).get(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NorlarixMenuFragment ip = (NorlarixMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menuFrame);
        rows(ip.recyclerView).get(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ItemFragment editor = (ItemFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(await(() -> find(editor.requireView()) != null && rows(find(editor.requireView())).size() >= 2));
        RecyclerView panel = find(editor.requireView());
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

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
