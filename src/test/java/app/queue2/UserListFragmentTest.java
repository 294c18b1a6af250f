package app.queue2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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

/** The kid control users (path 134,2 of the router stand-in, stubs/router) on the session screen. */
@RunWith(RobolectricTestRunner.class)
public class UserListFragmentTest {
    private RouterStandIn router;
    private NorlarixActivity activity;
    private UserListFragment users;

    @Before
    public void openUsers() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        int port = router.start(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NorlarixActivity.class)
                .putExtra("address", "127.0.0.1:" + port)
                .putExtra("login", "admin")
                .putExtra("password", "admin-pass");
        activity = Robolectric.buildActivity(NorlarixActivity.class, intent).setup().get();
        assertTrue(await(() -> activity.findViewById(R.id.loading).getVisibility() != View.VISIBLE));
        users = new UserListFragment();
        activity.showFragment(users, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopRouter() {
        router.stop();
    }

    /** The titles of the rows shown. */
    private List<String> rows() {
        users.listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        users.listView.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < users.listView.getChildCount(); i++) {
            titles.add(((TextView) users.listView.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void listsTheRoutersUsersAndOpensOneOnTap() throws Exception {
        // the users the router holds, then the row of the devices that belong to none
        assertTrue(await(() -> rows().equals(Arrays.asList("anna", "ben", "unknown"))));
        users.listView.getChildAt(0).findViewById(R.id.clickLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof UserDetailFragment);
        assertEquals("anna", ((EditText) shown.getView().findViewById(R.id.name_edit2)).getText().toString());
        assertEquals("2M", ((UserDetailFragment) shown).getUser().getRateLimit());
    }
}
