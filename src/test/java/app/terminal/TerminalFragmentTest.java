package app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.garlevan.android.tikapp.activities.NorlarixActivity;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.router.RouterData;
import standin.router.RouterStandIn;
import terminal.ui.TerminalView;
import testing.Screens;

/** The terminal screen of a session logged in to the router stand-in (stubs/router) on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TerminalFragmentTest {

    private static String row(TerminalView view, int index) {
        StringBuilder text = new StringBuilder();
        for (TerminalView.Span span : view.getElements().get(index).getElements()) {
            text.append(span.getText());
        }
        return text.toString().replace('\u00a0', ' ').trim();
    }

    /** Waits on this thread for the connection's threads, running what they post to the UI. */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try {
                if (done.getAsBoolean()) return true;
            } catch (RuntimeException notYet) {
                // the row is not there yet, or the reader thread is writing it
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return false;
    }

    private static void awaitRow(TerminalView canvas, int index, String text) throws InterruptedException {
        String[] seen = {null};
        await(() -> text.equals(seen[0] = row(canvas, index)));
        assertEquals(text, seen[0]);
    }

    @Test
    public void showsTheRouterShellAndSendsTypedKeys() throws Exception {
        RouterStandIn router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        int port = router.start(0);
        Intent intent = new Intent().putExtra("address", "127.0.0.1:" + port)
                .putExtra("login", "admin").putExtra("password", "admin-pass");
        NorlarixActivity activity = Robolectric.buildActivity(NorlarixActivity.class, intent).setup().get();
        try {
            View loading = activity.findViewById(com.garlevan.android.tikapp.R.id.loading);
            assertTrue(await(() -> loading.getVisibility() == View.GONE));
            // the drawer's System group, its System section (first below the title), then its Terminal
            Screens.row(Screens.drawer(activity).recyclerView, "|System|").performClick();
            Screens.rows(Screens.menu(activity).recyclerView).get(1).performClick();
            Screens.row(Screens.menu(activity).recyclerView, "|Terminal|").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            TerminalFragment fragment = (TerminalFragment) activity.getSupportFragmentManager().findFragmentById(com.garlevan.android.tikapp.R.id.content_frame);
            TerminalView canvas = fragment.canvas;
            // the session opens with the session's password, and the router's prompt shows
            awaitRow(canvas, 0, "[admin@stand-in] >");

            // typed a word at a time: the app's queues drop what waits behind 16 newer messages
            InputConnection keyboard = canvas.onCreateInputConnection(new EditorInfo());
            StringBuilder typed = new StringBuilder("[admin@stand-in] > ");
            for (String word : new String[]{"/system ", "identity ", "print"}) {
                keyboard.commitText(word, 1);
                String shown = typed.append(word).toString().trim();
                awaitRow(canvas, 0, shown);
            }
            canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            awaitRow(canvas, 1, "name: stand-in");
        } finally {
            activity.getConnection().close();
            router.stop();
        }
    }

    @Test
    public void ctrlZSendsItsControlByteNotTheLetter() throws Exception {
        RouterStandIn router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        NorlarixActivity activity = Screens.session(router.start(0));
        try {
            Screens.row(Screens.drawer(activity).recyclerView, "|System|").performClick();
            Screens.rows(Screens.menu(activity).recyclerView).get(1).performClick();
            Screens.row(Screens.menu(activity).recyclerView, "|Terminal|").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            TerminalFragment fragment = (TerminalFragment) Screens.content(activity);
            awaitRow(fragment.canvas, 0, "[admin@stand-in] >");
            fragment.canvas.onCreateInputConnection(new EditorInfo()).commitText("print", 1);
            awaitRow(fragment.canvas, 0, "[admin@stand-in] > print");
            // Ctrl then z sends byte 26, which the stand-in's shell drops; a plain 'z' would be typed
            fragment.buttonCtrl.performClick();
            fragment.canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z));
            fragment.buttonCtrl.performClick();
            fragment.canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            awaitRow(fragment.canvas, 1, "bad command name print");
        } finally {
            activity.getConnection().close();
            router.stop();
        }
    }
}
