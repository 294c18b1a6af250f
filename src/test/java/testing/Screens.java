package testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.files.NorlarixMenuFragment;

import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.activities.NorlarixActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** What the session screens' tests share: a logged-in session and a look at what a screen shows. */
public final class Screens {
    private Screens() {
    }

    /** The session as the launcher starts it, logged in as the stand-in's admin, its menu loaded. */
    public static NorlarixActivity session(int port) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NorlarixActivity.class)
                .putExtra("address", "127.0.0.1:" + port)
                .putExtra("login", "admin")
                .putExtra("password", "admin-pass");
        NorlarixActivity activity = Robolectric.buildActivity(NorlarixActivity.class, intent).setup().get();
        assertTrue(await(() -> activity.getMenuIndex() != null));
        return activity;
    }

    /**
     * The stand-in's admin logging in with password as the launcher starts the session, once the
     * login is answered: logged in (its menu loaded) or refused (finishing).
     */
    public static NorlarixActivity login(int port, String password) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NorlarixActivity.class)
                .putExtra("address", "127.0.0.1:" + port)
                .putExtra("login", "admin")
                .putExtra("password", password);
        NorlarixActivity activity = Robolectric.buildActivity(NorlarixActivity.class, intent).setup().get();
        assertTrue(await(() -> activity.getMenuIndex() != null || activity.isFinishing()));
        return activity;
    }

    /** What the session shows in its content frame. */
    public static Fragment content(NorlarixActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the item of the popup menu shown last whose title is title. */
    public static void tapPopupItem(String title) throws Exception {
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                // what the popup does with a tapped item: its click listener runs
                menu.getItem(i).getClass().getMethod("invoke").invoke(menu.getItem(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the home's menu button and gives the menu the opened drawer shows. */
    public static NorlarixMenuFragment drawer(NorlarixActivity activity) throws InterruptedException {
        assertTrue(await(() -> activity.findViewById(R.id.menuImage) != null));
        activity.findViewById(R.id.menuImage).performClick();
        assertTrue(drawerSettles(activity, true));
        return menu(activity);
    }

    /** Lets the drawer slide, as frames are drawn, until it is open (or shut); whether it got there. */
    public static boolean drawerSettles(NorlarixActivity activity, boolean open) {
        View drawer = activity.findViewById(R.id.navigation);
        for (int i = 0; i < 50 && activity.getDrawerLayout().isDrawerOpen(drawer) != open; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getDrawerLayout().computeScroll();
        }
        return activity.getDrawerLayout().isDrawerOpen(drawer) == open;
    }

    /** The menu the drawer shows now (a group's tap replaces it with the group's entries). */
    public static NorlarixMenuFragment menu(NorlarixActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (NorlarixMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menuFrame);
    }

    /** Runs the main looper until done holds, for up to about 15 seconds. */
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return done.getAsBoolean();
    }

    /** The rows the list shows when it is laid out tall enough for all of them. */
    public static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The first row of the list whose texts include text, or null. */
    public static View row(RecyclerView list, String text) {
        for (View row : rows(list)) {
            if (texts(row).contains(text)) {
                return row;
            }
        }
        return null;
    }

    /** Every text below the view, each as |text|. */
    public static String texts(View view) {
        if (view instanceof TextView) {
            return "|" + ((TextView) view).getText() + "|";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** The first view of the type below the view (itself included) that is not gone, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.getVisibility() != View.GONE) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The colour of a dialog's panel, its window's background. */
    public static int panel(Dialog dialog) {
        return ((GradientDrawable) ((InsetDrawable) dialog.getWindow().getDecorView().getBackground()).getDrawable()).getColor().getDefaultColor();
    }

    /** Measures and lays out the activity's whole screen at width x height pixels, as a phone of that size shows it. */
    public static void layOut(NorlarixActivity activity, int width, int height) {
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
    }

    /** The view's left edge on the screen, in pixels. */
    public static int screenLeft(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[0];
    }

    /** Puts the board's picture in the home's cache, where the home looks before it asks an outside site. */
    public static void cacheBoardPicture() throws IOException {
        File images = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rbimages");
        images.mkdirs();
        Files.copy(Paths.get("src/main/res/drawable/ic_router.png"), new File(images, "RB5009UG+S+.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The session as session() opens it, with the board's picture already in the home's cache, so nothing leaves the machine. */
    public static NorlarixActivity sessionAtHome(int port) throws InterruptedException, IOException {
        cacheBoardPicture();
        return session(port);
    }

    /** The home's row whose texts include text, once the home shows it. */
    public static View homeRow(NorlarixActivity activity, String text) throws InterruptedException {
        assertTrue(await(() -> activity.findViewById(R.id.recyclerView) != null));
        RecyclerView rows = activity.findViewById(R.id.recyclerView);
        assertTrue(text, await(() -> row(rows, text) != null));
        return row(rows, text);
    }
}
