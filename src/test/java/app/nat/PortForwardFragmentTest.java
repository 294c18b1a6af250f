package app.nat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.tools.RouterFragment;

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
import org.robolectric.shadows.ShadowAlertDialog;

import standin.router.RouterData;
import standin.router.RouterStandIn;
import testing.Screens;

/** The port forwarding screen: the NAT rules of path 20,90 of the router stand-in (stubs/router). */
@RunWith(RobolectricTestRunner.class)
public class PortForwardFragmentTest {
    private RouterStandIn router;
    private NorlarixActivity activity;
    private PortForwardFragment forwarding;

    @Before
    public void openForwarding() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        activity = Screens.sessionAtHome(router.start(0));
        Screens.homeRow(activity, "|Port forwarding|").findViewById(R.id.header2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        forwarding = (PortForwardFragment) Screens.content(activity);
    }

    @After
    public void stopRouter() {
        router.stop();
    }

    private RecyclerView list() {
        RecyclerView list = forwarding.getView().findViewById(R.id.listView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Each row as comment, protocol and destination ports. */
    private List<String> rows() {
        RecyclerView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.description) + " " + text(row, R.id.protocol_text) + " " + text(row, R.id.dst_port_text));
        }
        return rows;
    }

    @Test
    public void destinationNatRulesAreListedAndOneIsEditedInTheEditor() throws Exception {
        // the source NAT rule (masquerade) is not one this screen makes, so it is not listed
        assertTrue(await(() -> rows().equals(Arrays.asList("web server TCP 80, 443", "game UDP 27015-27030"))));
        View first = list().getChildAt(0);
        assertEquals("To 192.0.2.10:8080", text(first, R.id.line1));
        first.findViewById(R.id.background).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof NatRuleFragment);
        View editor = shown.getView();
        assertEquals("web server", ((EditText) editor.findViewById(R.id.description)).getText().toString());
        assertEquals("192.0.2.10", ((EditText) editor.findViewById(R.id.to_address_text)).getText().toString());
        assertEquals("8080", ((EditText) editor.findViewById(R.id.to_port_text)).getText().toString());
        assertEquals("80, 443", ((EditText) editor.findViewById(R.id.dst_port_text)).getText().toString());
        // saved, the rule is listed again as the router now holds it, with both of its ports
        ((EditText) editor.findViewById(R.id.description)).setText("web");
        editor.findViewById(R.id.fabPrimary).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(await(() -> forwarding.getView() != null && !rows().isEmpty() && rows().get(0).equals("web TCP 80, 443")));
    }

    @Test
    public void aDestinationPortWithALetterIsRefusedAndTheEditorStays() throws Exception {
        assertTrue(await(() -> rows().size() == 2));
        list().getChildAt(0).findViewById(R.id.background).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NatRuleFragment editor = (NatRuleFragment) Screens.content(activity);
        ((EditText) editor.requireView().findViewById(R.id.dst_port_text)).setText("80-x");
        editor.requireView().findViewById(R.id.fabPrimary).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(editor, Screens.content(activity));
        assertEquals(activity.getString(R.string.nat_invalid_dst_port), String.valueOf(editor.dstPortTextinputLayout.getError()));
    }

    @Test
    public void backOnAChangedRuleAsksAndDiscardReturnsToTheRulesThenTheHome() throws Exception {
        assertTrue(await(() -> rows().size() == 2));
        list().getChildAt(0).findViewById(R.id.background).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) Screens.content(activity).requireView().findViewById(R.id.description)).setText("web");
        activity.onBackPressed();
        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Save changes?", shadowOf(question).getTitle().toString());
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(forwarding, Screens.content(activity));
        assertTrue(await(() -> rows().size() == 2 && rows().get(0).equals("web server TCP 80, 443")));
        // Back on the rules shows the home, where Back asks to disconnect
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screens.content(activity) instanceof RouterFragment);
        activity.onBackPressed();
        assertEquals("Disconnect from the router?", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
    }
}
