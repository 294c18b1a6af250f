package app.cellular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.Screens.await;
import static testing.Screens.row;

import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.MenuItemImpl;
import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.activities.NorlarixActivity;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.router.RouterData;
import standin.router.RouterStandIn;
import testing.Screens;

/**
 * The SIM screen, opened from the home's SIM row: the modem's SIM slot (path 20,107 names one of
 * 20,61) and the router's eSIM profiles (path 20,128), which its menu renames and puts in use.
 */
@RunWith(RobolectricTestRunner.class)
public class SimSettingsFragmentTest {
    private RouterStandIn router;
    private NorlarixActivity activity;

    @Before
    public void openSession() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        activity = Screens.sessionAtHome(router.start(0));
    }

    @After
    public void stopRouter() {
        router.stop();
    }

    /** Taps the profile row's menu button, then the menu's item of that title. */
    private void choose(View profile, String title) {
        profile.findViewById(R.id.rightButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                ((MenuItemImpl) item).invoke();
            }
        }
    }

    @Test
    public void theSimRowListsTheProfilesAndTheSlotAndRenamesAndActivatesAProfile() throws Exception {
        // the home has read the SIM slots, which the screen's slot spinner lists when it opens
        assertTrue(await(() -> activity.routerData().wiredModemIfaces.size() > 0));
        Screens.homeRow(activity, "|SIM cards|").performClick();
        assertTrue(await(() -> activity.findViewById(R.id.recycler_view) != null));
        RecyclerView profiles = activity.findViewById(R.id.recycler_view);
        assertTrue(await(() -> row(profiles, "|travel|") != null && row(profiles, "|operator-b|") != null));
        Spinner slot = activity.findViewById(R.id.first_spinner);
        assertTrue(await(() -> "esim".equals(slot.getSelectedItem())));
        // the Close button stays clear of the title
        assertTrue(activity.findViewById(R.id.toolbar_button).getRight() < activity.findViewById(R.id.toolbar_title).getLeft());

        choose(row(profiles, "|travel|"), "Rename");
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = Screens.find(rename.getWindow().getDecorView(), EditText.class);
        assertEquals("travel", name.getText().toString());
        name.setText("holiday");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> row(profiles, "|holiday|") != null));

        choose(row(profiles, "|operator-b|"), "Activate");
        assertTrue(await(() -> row(profiles, "|operator-b|").findViewById(R.id.left_image).getVisibility() == View.VISIBLE
                && row(profiles, "|holiday|").findViewById(R.id.left_image).getVisibility() == View.INVISIBLE));
    }
}
