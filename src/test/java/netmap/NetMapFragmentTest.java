package netmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.find;
import static testing.Screens.row;
import static testing.Screens.rows;

import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.codes.Codes;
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

    /** Opens the office map's object in the editor: drawer, System, Network Maps, then office. */
    private void openOffice() throws Exception {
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
    }

    /** Taps the editor's map field; the map once its nodes and name are in. */
    private NetMapFragment openMap() throws Exception {
        Fragment editor = in(R.id.content_frame);
        assertTrue(await(() -> find(editor.requireView(), RecyclerView.class) != null
                && row(find(editor.requireView(), RecyclerView.class), "|map|") != null));
        row(find(editor.requireView(), RecyclerView.class), "|map|").findViewById(R.id.action_row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NetMapFragment map = (NetMapFragment) in(R.id.content_frame);
        assertTrue(await(() -> map.getNodes().size() == 2 && "office".contentEquals(activity.getToolbar().getSubtitle())));
        return map;
    }

    /** The texts the map draws, in the order it draws them. */
    private static List<String> drawn(NetMapFragment map) {
        List<String> drawn = new ArrayList<>();
        for (Triple<?, String, ?> text : map.minicanvas.buildLayers().getTexts()) {
            drawn.add(text.getSecond());
        }
        return drawn;
    }

    @Test
    public void mapFieldOpensTheMapWithItsNodes() throws Exception {
        openOffice();
        // its map field opens the map: the map's nodes drawn with their names, its name the
        // subtitle; four times in a row, back to the editor in between
        for (int opening = 0; opening < 4; opening++) {
            assertEquals(Arrays.asList("gateway", "printer"), drawn(openMap()));
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aNodeNameOfTwoLinesIsDrawnAsTwoLines() throws Exception {
        openOffice();
        NetMapFragment map = openMap();
        // the stand-in's data file has no line breaks in a value, so the gateway's name gets one here
        map.getNodes().get(1).setField(Codes.Code1072577, "gateway\nlan");
        // a node's lines are drawn bottom-up
        assertEquals(Arrays.asList("lan", "gateway", "printer"), drawn(map));
    }

    @Test
    public void dragGoesOnWithTheOtherFingerWhenTheDraggingOneLifts() throws Exception {
        openOffice();
        View canvas = openMap().minicanvas;
        // finger 5 drags, finger 0 comes down before it (index 0), then finger 5 (index 1) lifts
        canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5));
        canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 0, 5));
        canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 5));
        assertTrue(canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0)));
    }

    /** A touch event of the fingers ids, finger i at (100 + 50 i, 100). */
    private static MotionEvent touch(int action, int... ids) {
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = ids[i];
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 100 + 50 * i;
            at[i].y = 100;
        }
        return MotionEvent.obtain(0, 0, action, ids.length, fingers, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
