/*
 * Binds the home screen layout to typed view references. bind looks up each required child by its
 * ID in a fixed order and fails on the first one that is missing, while inflate creates the layout
 * from LayoutIds.home_screen and then calls bind. The resulting object holds the root
 * CoordinatorLayout privately, exposes it through getRoot, and keeps every child as a public final
 * field, so callers read fields instead of searching the tree again. A binding is produced only
 * when all fifteen children are found.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.resources.ViewIds;
import app.resources.LayoutIds;

public final class HomeScreenBinding implements ViewBinding {

    @NonNull
    public final AppBarLayout appBar;

    @NonNull
    public final Spinner firstSpinner;

    @NonNull
    public final LinearLayout firstSpinnerLayout;

    @NonNull
    public final FloatingActionButton floatingButton;

    @NonNull
    public final TextView infoView;

    @NonNull
    public final Button mainButton;

    @NonNull
    public final TextView messageView;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final LinearLayout progressLayout;

    @NonNull
    public final RecyclerView recyclerView;

    /**
     * Private, unlike the children, and exposed only through getRoot; it is the same view that was
     * passed to bind.
     */
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final Spinner secondSpinner;

    @NonNull
    public final LinearLayout secondSpinnerLayout;

    @NonNull
    public final ImageButton toolbarButton;

    @NonNull
    public final CollapsingToolbarLayout toolbarLayout;

    @NonNull
    public final TextView toolbarTitle;

    /**
     * Private so that every instance comes from bind, which has already rejected any null child
     * before calling it.
     */
    private HomeScreenBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appBar,
            @NonNull TextView messageView, @NonNull FloatingActionButton floatingButton,
            @NonNull Button mainButton, @NonNull LinearLayout progressLayout,
            @NonNull ProgressBar progressBar, @NonNull TextView infoView,
            @NonNull RecyclerView recyclerView, @NonNull Spinner firstSpinner,
            @NonNull LinearLayout firstSpinnerLayout, @NonNull Spinner secondSpinner,
            @NonNull LinearLayout secondSpinnerLayout, @NonNull CollapsingToolbarLayout toolbarLayout,
            @NonNull TextView toolbarTitle, @NonNull ImageButton toolbarButton) {
        this.rootView = rootView;
        this.appBar = appBar;
        this.messageView = messageView;
        this.floatingButton = floatingButton;
        this.mainButton = mainButton;
        this.progressLayout = progressLayout;
        this.progressBar = progressBar;
        this.infoView = infoView;
        this.recyclerView = recyclerView;
        this.firstSpinner = firstSpinner;
        this.firstSpinnerLayout = firstSpinnerLayout;
        this.secondSpinner = secondSpinner;
        this.secondSpinnerLayout = secondSpinnerLayout;
        this.toolbarLayout = toolbarLayout;
        this.toolbarTitle = toolbarTitle;
        this.toolbarButton = toolbarButton;
    }

    @NonNull
    public static HomeScreenBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so that, after a break, it still holds the ID whose
        // lookup returned null.
        int id;
        // Leaving this block means a view was missing; the only normal exit is the return at its
        // end, and views after the first missing one are never searched.
        missingId: {
            id = ViewIds.app_bar;
            // findChildViewById returns null when no view below rootView has the ID; that null is
            // the only failure signal checked here.
            AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
            if (appBar == null) {
                break missingId;
            }
            id = ViewIds.message_text;
            TextView messageView = ViewBindings.findChildViewById(rootView, id);
            if (messageView == null) {
                break missingId;
            }
            id = ViewIds.floating_button;
            FloatingActionButton floatingButton = ViewBindings.findChildViewById(rootView, id);
            if (floatingButton == null) {
                break missingId;
            }
            id = ViewIds.main_button;
            Button mainButton = ViewBindings.findChildViewById(rootView, id);
            if (mainButton == null) {
                break missingId;
            }
            id = ViewIds.progress_layout;
            LinearLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
            if (progressLayout == null) {
                break missingId;
            }
            id = ViewIds.progress_bar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }
            id = ViewIds.info_text;
            TextView infoView = ViewBindings.findChildViewById(rootView, id);
            if (infoView == null) {
                break missingId;
            }
            id = ViewIds.recycler_view;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }
            // Each spinner and its surrounding LinearLayout are separate lookups, so removing only
            // the wrapper from the layout still fails the whole bind.
            id = ViewIds.first_spinner;
            Spinner firstSpinner = ViewBindings.findChildViewById(rootView, id);
            if (firstSpinner == null) {
                break missingId;
            }
            id = ViewIds.first_spinner_layout;
            LinearLayout firstSpinnerLayout = ViewBindings.findChildViewById(rootView, id);
            if (firstSpinnerLayout == null) {
                break missingId;
            }
            id = ViewIds.second_spinner;
            Spinner secondSpinner = ViewBindings.findChildViewById(rootView, id);
            if (secondSpinner == null) {
                break missingId;
            }
            id = ViewIds.second_spinner_layout;
            LinearLayout secondSpinnerLayout = ViewBindings.findChildViewById(rootView, id);
            if (secondSpinnerLayout == null) {
                break missingId;
            }
            id = ViewIds.toolbar_layout;
            CollapsingToolbarLayout toolbarLayout = ViewBindings.findChildViewById(rootView, id);
            if (toolbarLayout == null) {
                break missingId;
            }
            id = ViewIds.toolbar_title;
            TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
            if (toolbarTitle == null) {
                break missingId;
            }
            id = ViewIds.toolbar_button;
            ImageButton toolbarButton = ViewBindings.findChildViewById(rootView, id);
            if (toolbarButton == null) {
                break missingId;
            }
            // The cast requires the layout root to be a CoordinatorLayout; any other root type
            // throws ClassCastException here, even though every child was found.
            return new HomeScreenBinding((CoordinatorLayout) rootView, appBar, messageView,
                    floatingButton, mainButton, progressLayout, progressBar, infoView, recyclerView,
                    firstSpinner, firstSpinnerLayout, secondSpinner, secondSpinnerLayout, toolbarLayout,
                    toolbarTitle, toolbarButton);
        }
        // Converts the failing ID into its resource name of the form package:id/entry, so a
        // missing toolbar_button yields a message ending in id/toolbar_button rather than a
        // number.
        String missingId = rootView.getResources().getResourceName(id);
        // Nothing here catches it, so a layout lacking a required view fails in the caller of bind
        // or inflate.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public static HomeScreenBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no layout parameters generated from a container and is
        // left unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HomeScreenBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false so that the inflater returns the layout root rather than
        // parent, while still using parent to build the root's layout parameters; attaching, if
        // requested, is done separately.
        View root = inflater.inflate(LayoutIds.home_screen, parent, false);
        if (attachToParent) {
            // Reached only when attachToParent is true; a null parent then throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        // Returns the narrower CoordinatorLayout type, so callers need no cast.
        return rootView;
    }
}
