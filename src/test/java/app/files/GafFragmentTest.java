package app.files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.find;
import static testing.Screens.row;
import static testing.Screens.rows;
import static testing.Screens.texts;

import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowToast;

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

    private NorlarixMenuFragment drawer() {
        return (NorlarixMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menuFrame);
    }

    /** The Resolve command's screen, opened from the drawer. */
    private View resolve() {
        new RouterFragment().showMenu(activity);
        shadowOf(Looper.getMainLooper()).idle();
        row(drawer().recyclerView, "|System|").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the group's sections below its title (System, Reboot, ...), then the System section's entries
        rows(drawer().recyclerView).get(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row(drawer().recyclerView, "|Resolve|").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).requireView();
    }

    @Test
    public void resolveRunsWithItsInputAndShowsItsOutput() throws Exception {
        View command = resolve();
        find(command.findViewById(ViewIds.topContainer), EditText.class).setText("localhost");
        command.findViewById(ViewIds.actionButton).performClick();
        View output = command.findViewById(ViewIds.bottomContainer);
        assertTrue(texts(output), await(() -> texts(output).contains("127.0.0.1")));
        // the finished run leaves the toolbar's "Running…"
        assertTrue(await(() -> TextUtils.isEmpty(activity.getToolbar().getSubtitle())));

        // laid out on a phone's width, the input and the output below their labels get its width
        command.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        command.layout(0, 0, 720, command.getMeasuredHeight());
        assertTrue(find(command.findViewById(ViewIds.topContainer), EditText.class).getWidth() > 300);
        assertTrue(find(output, EditText.class).getWidth() > 300);
    }

    @Test
    public void resolveWithoutANameShowsTheRoutersError() throws Exception {
        View command = resolve();
        command.findViewById(ViewIds.actionButton).performClick();
        assertTrue(await(() -> "no host name given".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(texts(command.findViewById(ViewIds.bottomContainer)).contains("127.0.0.1"));
    }
}
