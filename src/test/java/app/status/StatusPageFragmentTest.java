package app.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.Screens.await;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.activities.NorlarixActivity;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.tools.RouterFragment;
import standin.router.RouterData;
import standin.router.RouterStandIn;
import testing.Screens;

/** The status page, opened from the home's status row: rows the skin binds to the router's resources (path 24,2 of the router stand-in). */
@RunWith(RobolectricTestRunner.class)
public class StatusPageFragmentTest {
    private RouterStandIn router;
    private StatusPageFragment status;

    @Before
    public void openStatusPage() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        int port = router.start(0);
        Screens.cacheBoardPicture();
        NorlarixActivity activity = testing.Screens.session(port);
        // the home's status row, named as the stand-in's skin names the page (stubs/router/files/skin)
        assertTrue(await(() -> home(activity) instanceof RouterFragment && home(activity).getView() != null));
        RecyclerView rows = home(activity).requireView().findViewById(R.id.recyclerView);
        assertTrue(await(() -> testing.Screens.row(rows, "Overview") != null));
        testing.Screens.row(rows, "Overview").performClick();
        assertTrue(await(() -> home(activity) instanceof StatusPageFragment && home(activity).getView() != null));
        status = (StatusPageFragment) home(activity);
    }

    private static Fragment home(NorlarixActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @After
    public void stopRouter() {
        router.stop();
    }

    /** Each row shown as "name=value". */
    private List<String> rows() {
        RecyclerView list = status.getView().findViewById(R.id.item_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + "=" + ((TextView) row.findViewById(R.id.secondary)).getText());
        }
        return rows;
    }

    @Test
    public void showsTheBoundFieldsWithTheValuesTheRouterHolds() throws Exception {
        assertEquals("Overview", ((TextView) status.getView().findViewById(R.id.title_text)).getText().toString());
        assertTrue(await(() -> rows().equals(Arrays.asList("Up=93784", "CPU=7"))));
    }
}
