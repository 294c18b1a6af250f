package app.files;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.row;
import static testing.Screens.texts;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ViewIds;
import app.tools.RouterFragment;

import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.activities.NorlarixActivity;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.router.RouterData;
import standin.router.RouterStandIn;
import testing.Screens;

/** A query of the drawer (the stand-in's RoMON neighbours, path 127,4), run from its screen. */
@RunWith(RobolectricTestRunner.class)
public class QuickFilterFragmentTest {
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

    @Test
    public void queryRowsShowTheColumnsOfItsDefinitions() throws Exception {
        new RouterFragment().showMenu(activity);
        shadowOf(Looper.getMainLooper()).idle();
        NorlarixMenuFragment drawer = (NorlarixMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menuFrame);
        row(drawer.recyclerView, "|RoMON|").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        drawer = (NorlarixMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menuFrame);
        row(drawer.recyclerView, "|Discover Neighbours|").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        View query = Screens.content(activity).requireView();
        query.findViewById(ViewIds.fabPrimary).performClick();
        RecyclerView list = query.findViewById(ViewIds.recyclerView);
        assertTrue(await(() -> list.getAdapter().getItemCount() == 2));
        assertTrue(texts(list), await(() -> texts(list).contains("identity: branch-office") && texts(list).contains("description: loading dock")));
    }
}
