package netmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.find;
import static testing.Screens.row;
import static testing.Screens.rows;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.files.MessageListFragment;

import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.activities.NorlarixActivity;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Triple;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.router.RouterData;
import standin.router.RouterStandIn;
import testing.Screens;

/** A network map opened from its object's map field, with the nodes the stand-in holds. */
@RunWith(RobolectricTestRunner.class)
public class NetMapFragmentTest {
    private RouterStandIn router;
    private NorlarixActivity activity;

    @Before
    public void openSession() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        activity = Screens.session(router.start(0));
    }

    @After
    public void stopRouter() {
        router.stop();
    }

    private Fragment in(int frame) {
        return activity.getSupportFragmentManager().findFragmentById(frame);
    }

    @Test
    public void mapFieldOpensTheMapWithItsNodes() throws Exception {
        // drawer: System, its System section (first below the title), then Network Maps
        row(Screens.drawer(activity).recyclerView, "|System|").performClick();
        rows(Screens.menu(activity).recyclerView).get(1).performClick();
        row(Screens.menu(activity).recyclerView, "|Network Maps|").performClick();
        assertTrue(Screens.drawerSettles(activity, false));

        // the list of maps, then the office map in the editor
        RecyclerView maps = ((MessageListFragment) in(R.id.content_frame)).requireView().findViewById(R.id.listView);
        assertTrue(await(() -> row(maps, "office") != null));
        row(maps, "office").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // its map field opens the map: the map's nodes drawn with their names, its name the
        // subtitle; four times in a row, back to the editor in between
        for (int opening = 0; opening < 4; opening++) {
            Fragment editor = in(R.id.content_frame);
            assertTrue(await(() -> find(editor.requireView(), RecyclerView.class) != null
                    && row(find(editor.requireView(), RecyclerView.class), "|map|") != null));
            row(find(editor.requireView(), RecyclerView.class), "|map|").findViewById(R.id.action_row).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            NetMapFragment map = (NetMapFragment) in(R.id.content_frame);
            assertTrue(await(() -> map.getNodes().size() == 2 && "office".contentEquals(activity.getToolbar().getSubtitle())));
            List<String> drawn = new ArrayList<>();
            for (Triple<?, String, ?> text : map.minicanvas.buildLayers().getTexts()) {
                drawn.add(text.getSecond());
            }
            assertEquals(Arrays.asList("gateway", "printer"), drawn);
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
