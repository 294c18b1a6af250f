package term.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.queue.RouterConnection;
import com.garlevan.android.tikapp.activities.NorlarixActivity;
import com.garlevan.android.tikapp.activities.StatusListener;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.router.RouterData;
import standin.router.RouterStandIn;
import terminal.ui.TerminalView;

/** The VT102 emulator: escape sequences into screen rows, and a session on path 76 of the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the app class is not in the build yet
public class TerminalEmulatorTest {

    private static String row(TerminalView view, int index) {
        StringBuilder text = new StringBuilder();
        for (TerminalView.Span span : view.getElements().get(index).getElements()) {
            text.append(span.getText());
        }
        return text.toString().replace('\u00a0', ' ');
    }

    private static TerminalView feed(String output) {
        TerminalView view = new TerminalView(RuntimeEnvironment.getApplication());
        TerminalEmulator term = new TerminalEmulator(view, null);
        view.setTerm(term);
        term.processInput(output.getBytes(StandardCharsets.ISO_8859_1));
        return view;
    }

    @Test
    public void cursorPositionPutsTextAtLineAndColumn() {
        TerminalView view = feed("top\u001b[3;5Hx");
        assertEquals("top", row(view, 0).trim());
        assertEquals("    x", row(view, 2).replaceAll(" +$", ""));
    }

    @Test
    public void colourAppliesFromSgrUntilReset() {
        TerminalView view = feed("a\u001b[31mred\u001b[0mb");
        TerminalView.Span red = view.getElements().get(0).getElements().get(1);
        assertEquals("red", red.getText());
        assertEquals(0xFF9B0000, red.getStyle().getForeground());
    }

    @Test
    public void eraseToEndOfLineKeepsTextBeforeCursor() {
        TerminalView view = feed("hello\r\u001b[2C\u001b[K");
        assertEquals("he", row(view, 0).trim());
    }

    @Test
    public void reverseIndexOnTheTopLineAboveTheScrollRegionStaysOnIt() {
        TerminalView view = feed("\u001b[2;5r\u001bMx");
        assertEquals("x", row(view, 0).trim());
    }

    @Test
    public void sessionOnPath76EchoesTypedTextAndAnswersCommand() throws Exception {
        RouterStandIn router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        int port = router.start(0);
        RouterConnection connection = RouterConnection.create("127.0.0.1:" + port, (byte) 6, new StatusListener());
        try {
            Context context = RuntimeEnvironment.getApplication();
            assertTrue(connection.connect(context));
            assertFalse(connection.login("admin", "admin-pass", context).isError());
            NorlarixActivity activity = Robolectric.buildActivity(NorlarixActivity.class).get();
            // the session screen keeps the connection it logged in with in a package field
            Field field = NorlarixActivity.class.getDeclaredField("connection");
            field.setAccessible(true);
            field.set(activity, connection);
            TerminalView view = new TerminalView(context);
            TerminalEmulator term = new TerminalEmulator(view, activity);
            view.setTerm(term);
            term.connect(80, 24, "admin-pass");
            waitFor(view, 0, "[admin@stand-in] >");
            view.sendBytes("/system identity print\r".getBytes(StandardCharsets.ISO_8859_1));
            waitFor(view, 0, "[admin@stand-in] > /system identity print");
            waitFor(view, 1, "name: stand-in");
        } finally {
            connection.close();
            router.stop();
        }
    }

    private static void waitFor(TerminalView view, int index, String text) throws InterruptedException {
        String seen = null;
        for (int i = 0; i < 100; i++) {
            try {
                seen = row(view, index).trim();
                if (seen.equals(text)) return;
            } catch (RuntimeException notYet) {
                // the row is not there yet, or the reader thread is writing it
            }
            Thread.sleep(50);
        }
        assertEquals(text, seen);
    }
}
