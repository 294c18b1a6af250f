package app.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.router.RouterData;
import standin.router.RouterStandIn;

/** The status page: rows the skin binds to the router's resources (path 24,2 of the router stand-in). */
@RunWith(RobolectricTestRunner.class)
public class StatusPageFragmentTest {
    private RouterStandIn router;
    private StatusPageFragment status;

    @Before
    public void openStatusPage() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        int port = router.start(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NorlarixActivity.class)
                .putExtra("address", "127.0.0.1:" + port)
                .putExtra("login", "admin")
                .putExtra("password", "admin-pass");
        NorlarixActivity activity = Robolectric.buildActivity(NorlarixActivity.class, intent).setup().get();
        assertTrue(await(() -> activity.findViewById(R.id.loading).getVisibility() != View.VISIBLE));
        // a skin that binds two fields of the resources entry (stubs/router/files/system.jg)
        activity.routerData().applySkin("{\"Status\": {\"name\": \"Overview\", \"Status\": {"
                + "\"1\": {\"alias\": \"System:Resources:uptime\", \"name\": \"Up\"},"
                + "\"2\": {\"alias\": \"System:Resources:cpu-load\", \"name\": \"CPU\"}}}}");
        status = new StatusPageFragment();
        status.setController(activity.getConnection());
        activity.showFragment(status, true);
        shadowOf(Looper.getMainLooper()).idle();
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
