package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.ConfigParser;
import app.interfaces.WirelessListAdapter;
import app.json.JsonMap;
import app.json.JsonParser;
import app.menu.ConfigGroup;
import app.resources.ViewIds;

import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.activities.MainActivity;
import com.garlevan.android.tikapp.activities.NorlarixActivity;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.router.RouterData;
import standin.router.RouterStandIn;
import testing.Screens;

/** The query screen with the settings' table list option on: a query's results are table rows. */
@RunWith(RobolectricTestRunner.class)
public class QuickFilterTableTest {
    // the query of WirelessListAdapterTest: the interfaces of the stand-in, run once
    private static final String QUERY = "{\"name\": \"Tools\", \"c\": [{\"name\": \"Scan\", \"title\": \"Interface Scan\","
            + " \"type\": \"query\", \"path\": [20, 0], \"c\": ["
            + "{\"name\": \"name\", \"type\": \"string\", \"id\": \"sFE04F0\", \"width\": 12},"
            + "{\"name\": \"mtu\", \"type\": \"number\", \"id\": \"u10\", \"width\": 10}]}]}";

    private RouterStandIn router;
    private NorlarixActivity activity;

    @Before
    public void openSession() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        int port = router.start(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NorlarixActivity.class)
                .putExtra("address", "127.0.0.1:" + port)
                .putExtra("login", "admin")
                .putExtra("password", "admin-pass");
        activity = Robolectric.buildActivity(NorlarixActivity.class, intent).setup().get();
        assertTrue(await(() -> activity.findViewById(R.id.loading).getVisibility() != View.VISIBLE));
    }

    @After
    public void stopRouter() {
        MainActivity.Companion.setListTable(false);
        router.stop();
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    @Test
    public void queryListsItsResultsAsTableRows() throws Exception {
        // the settings screen's "table" option, as MainActivity holds it
        MainActivity.Companion.setListTable(true);
        ConfigGroup query = ConfigParser.MapReader.readSection((JsonMap) JsonParser.parse(QUERY)).getItems().get(0);
        QuickFilterFragment fragment = new QuickFilterFragment();
        fragment.setFilter(query);
        activity.showFragment(fragment, true);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = fragment.getView().findViewById(ViewIds.recyclerView);
        fragment.getView().findViewById(ViewIds.fabPrimary).performClick();
        assertTrue(await(() -> list.getAdapter().getItemCount() == 4));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);

        assertEquals(4, list.getChildCount());
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            assertTrue(list.getChildViewHolder(list.getChildAt(i)) instanceof WirelessListAdapter.TableRowHolder);
            rows.append(texts(list.getChildAt(i))).append("\n");
        }
        assertTrue(rows.toString(), rows.toString().contains("ether1|1500|"));
        // the header's column titles start where the rows' cells do, after each row's Menu button and icon
        Screens.layOut(activity, 720, 1280);
        assertEquals(Screens.screenLeft(list.getChildAt(0).findViewById(ViewIds.customCells)),
                Screens.screenLeft(fragment.getView().findViewById(ViewIds.tableHeaderLayout).findViewById(ViewIds.customCells)));
    }
}
