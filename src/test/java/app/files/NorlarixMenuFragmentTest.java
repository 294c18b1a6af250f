package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ViewIds;
import app.terminal.TerminalFragment;

import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.activities.MainActivity;
import com.garlevan.android.tikapp.activities.NorlarixActivity;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.router.RouterData;
import standin.router.RouterStandIn;
import terminal.ui.TerminalView;
import testing.Screens;

/**
 * The session's drawer menu, built from the definitions the router stand-in (stubs/router) serves:
 * from the launcher's Connect to each kind of screen its entries open.
 */
@RunWith(RobolectricTestRunner.class)
public class NorlarixMenuFragmentTest {
    private RouterStandIn router;
    private int port;

    @Before
    public void startRouter() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        port = router.start(0);
    }

    @After
    public void stopRouter() {
        router.stop();
    }

    /** The drawer of a session logged in as the stand-in's user, as the home's menu button opens it. */
    private NorlarixMenuFragment drawer() throws InterruptedException {
        return Screens.drawer(Screens.session(port));
    }

    /** The titles of the rows the drawer shows, below its header row. */
    private static List<String> rows(NorlarixMenuFragment drawer) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = drawer.recyclerView;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 1; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Taps the group and then its entry (a group of one opens it itself) in the drawer the home's menu button opens. */
    private static Fragment open(NorlarixActivity activity, String group, String entry) throws InterruptedException {
        return open(activity, group, null, entry);
    }

    /** The same for a group of several sections, which lists them below its title first. */
    private static Fragment open(NorlarixActivity activity, String group, String section, String entry) throws InterruptedException {
        Screens.row(Screens.drawer(activity).recyclerView, "|" + group + "|").performClick();
        for (View row : section == null ? new ArrayList<View>() : Screens.rows(Screens.menu(activity).recyclerView)) {
            if (Screens.texts(row).equals("|" + section + "|")) {
                row.performClick();
                break;
            }
        }
        if (entry != null) {
            Screens.row(Screens.menu(activity).recyclerView, "|" + entry + "|").performClick();
        }
        assertTrue(Screens.drawerSettles(activity, false));
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Whether the screen comes to show the text (its list laid out, a terminal's rows included). */
    private static boolean shows(Fragment screen, String text) throws InterruptedException {
        return Screens.await(() -> {
            RecyclerView list = Screens.find(screen.requireView(), RecyclerView.class);
            if (list != null) {
                Screens.rows(list);
            }
            String shown = Screens.texts(screen.requireView());
            if (screen instanceof TerminalFragment) {
                for (TerminalView.Row row : ((TerminalFragment) screen).canvas.getElements()) {
                    for (TerminalView.Span span : row.getElements()) {
                        shown += span.getText();
                    }
                }
            }
            return shown.replace('\u00a0', ' ').contains(text);
        });
    }

    @Test
    public void launcherConnectsAndTheDrawerOpensEachKindOfScreen() throws Exception {
        System.setProperty("app.discovery.target", "127.0.0.1:" + router.startDiscovery(0));
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Screens.await(() -> !launcher.get().getDiscoveredRouterboards().isEmpty()));
        launcher.get().loginDetails.getConnectToEditText().setText("127.0.0.1:" + port);
        launcher.get().loginDetails.getLoginEditText().setText("admin");
        launcher.get().loginDetails.getPasswordEditText().setText("admin-pass");
        launcher.get().loginDetails.getConnectButton().performClick();
        // the session it starts comes to the front (the launcher's discovery stops)
        launcher.pause().stop();
        NorlarixActivity activity = Robolectric.buildActivity(NorlarixActivity.class, shadowOf(launcher.get()).getNextStartedActivity()).setup().get();
        assertTrue(Screens.await(() -> activity.getMenuIndex() != null));

        assertEquals(Arrays.asList("Interfaces", "IP", "Files", "System", "RoMON", "Disconnect"), rows(Screens.drawer(activity)));

        // an object list, the file manager, a command, a query and the terminal, each back to the home
        assertTrue(shows(open(activity, "Interfaces", "Interface List"), "ether1"));
        activity.onBackPressed();
        Fragment files = open(activity, "Files", null);
        assertTrue(files instanceof FileManagerFragment);
        assertTrue(shows(files, "backup.rsc"));
        activity.onBackPressed();
        Fragment resolve = open(activity, "System", "System", "Resolve");
        Screens.find(resolve.requireView().findViewById(ViewIds.topContainer), EditText.class).setText("localhost");
        resolve.requireView().findViewById(ViewIds.actionButton).performClick();
        assertTrue(shows(resolve, "127.0.0.1"));
        // the finished run leaves the toolbar's "Running…"; on a phone's width the input and the
        // output below their labels get that width
        assertTrue(Screens.await(() -> TextUtils.isEmpty(activity.getToolbar().getSubtitle())));
        View command = resolve.requireView();
        command.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        command.layout(0, 0, 720, command.getMeasuredHeight());
        assertTrue(Screens.find(command.findViewById(ViewIds.topContainer), EditText.class).getWidth() > 300);
        assertTrue(Screens.find(command.findViewById(ViewIds.bottomContainer), EditText.class).getWidth() > 300);
        activity.onBackPressed();
        Fragment neighbours = open(activity, "RoMON", "Discover Neighbours");
        neighbours.requireView().findViewById(ViewIds.fabPrimary).performClick();
        assertTrue(shows(neighbours, "branch-office"));
        // on a 360 dp phone each row's text starts at the row's left and ends on the screen
        Screens.layOut(activity, 360, 640);
        RecyclerView found = Screens.find(neighbours.requireView(), RecyclerView.class);
        for (int i = 0; i < found.getChildCount(); i++) {
            TextView text = found.getChildAt(i).findViewById(ViewIds.itemText);
            int left = Screens.screenLeft(text);
            assertTrue(left + " " + text.getText(), left < 40);
            for (int line = 0; line < text.getLineCount(); line++) {
                assertTrue(text.getText().toString(), left + text.getLayout().getLineRight(line) <= 360);
            }
        }
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // the home shows none of the query's toolbar items
        assertEquals(0, activity.getToolbar().getMenu().size());
        assertTrue(shows(open(activity, "System", "System", "Terminal"), "[admin@stand-in] >"));
    }

    @Test
    public void searchFindsAnItemOfAnyGroup() throws Exception {
        NorlarixMenuFragment drawer = drawer();
        rows(drawer);

        View header = drawer.recyclerView.getChildAt(0);
        header.findViewById(R.id.searchButton).performClick();
        ((SearchView) header.findViewById(R.id.searchView)).setQuery("Address", false);
        assertEquals(Arrays.asList("IP / New Address", "IP / Address List"), rows(drawer));
    }

    @Test
    public void resolveWithoutANameShowsTheRoutersError() throws Exception {
        Fragment resolve = open(Screens.session(port), "System", "System", "Resolve");
        resolve.requireView().findViewById(ViewIds.actionButton).performClick();
        assertTrue(Screens.await(() -> "no host name given".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(Screens.texts(resolve.requireView().findViewById(ViewIds.bottomContainer)).contains("127.0.0.1"));
    }
}
