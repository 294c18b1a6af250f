package app.files;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.find;
import static testing.Screens.row;
import static testing.Screens.texts;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import app.resources.ViewIds;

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

/** A command of the drawer with an input and an output (the stand-in's Resolve, path 24,5). */
@RunWith(RobolectricTestRunner.class)
public class GafFragmentTest {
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
    public void resolveRunsWithItsInputAndShowsItsOutput() throws Exception {
        row(Screens.drawer(activity).recyclerView, "|System|").performClick();
        row(Screens.menu(activity).recyclerView, "|Resolve|").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        View command = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).requireView();
        find(command.findViewById(ViewIds.topContainer), EditText.class).setText("localhost");
        command.findViewById(ViewIds.actionButton).performClick();
        View output = command.findViewById(ViewIds.bottomContainer);
        assertTrue(texts(output), await(() -> texts(output).contains("127.0.0.1")));
    }
}
