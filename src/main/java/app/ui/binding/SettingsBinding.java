/*
 * Binds the settings layout to typed views. inflate builds LayoutIds.settings and passes its root
 * to bind, which resolves seventeen required children in a fixed order, starting with main_switch,
 * and throws NullPointerException naming the first ID it cannot find. Lookups use
 * ViewBindings.findChildViewById, which searches the children of rootView, so the root itself
 * never matches an ID. The binding keeps the CoordinatorLayout root private behind getRoot and
 * exposes each child as a public final field.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.textfield.TextInputLayout;

import app.resources.ViewIds;
import app.resources.LayoutIds;

public final class SettingsBinding implements ViewBinding {

    @NonNull
    public final AppBarLayout appBar;

    @NonNull
    public final LinearLayout contentLayout;

    /**
     * The TextInputLayout wrapper is bound, not the edit field inside it; that field has to be
     * reached through this layout, for example with getEditText.
     */
    @NonNull
    public final TextInputLayout firstInputLayout;

    @NonNull
    public final Button mainButton;

    @NonNull
    public final SwitchCompat mainSwitch;

    @NonNull
    public final TextView messageView;

    /**
     * optionButton and optionImageButton come from different IDs, option_button and
     * option_image_button, and have different widget types.
     */
    @NonNull
    public final Button optionButton;

    @NonNull
    public final ImageButton optionImageButton;

    @NonNull
    public final LinearLayout optionLayout;

    @NonNull
    public final SwitchCompat optionSwitch;

    /**
     * Private and returned by getRoot; it is the same view passed to bind, cast to
     * CoordinatorLayout.
     */
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final TextInputLayout secondInputLayout;

    @NonNull
    public final LinearLayout statusLayout;

    @NonNull
    public final ProgressBar statusProgressBar;

    @NonNull
    public final TextView statusProgressText;

    @NonNull
    public final ImageButton toolbarButton;

    @NonNull
    public final CollapsingToolbarLayout toolbarLayout;

    @NonNull
    public final TextView toolbarTitle;

    /**
     * Private so that instances come only from bind; its parameter order follows the lookup order
     * there, with mainSwitch before appBar.
     */
    private SettingsBinding(@NonNull CoordinatorLayout rootView, @NonNull SwitchCompat mainSwitch,
            @NonNull AppBarLayout appBar, @NonNull TextInputLayout firstInputLayout,
            @NonNull TextInputLayout secondInputLayout, @NonNull TextView messageView,
            @NonNull LinearLayout contentLayout, @NonNull Button mainButton,
            @NonNull Button optionButton, @NonNull LinearLayout optionLayout,
            @NonNull SwitchCompat optionSwitch, @NonNull ImageButton optionImageButton,
            @NonNull LinearLayout statusLayout, @NonNull ProgressBar statusProgressBar,
            @NonNull TextView statusProgressText, @NonNull CollapsingToolbarLayout toolbarLayout,
            @NonNull TextView toolbarTitle, @NonNull ImageButton toolbarButton) {
        this.rootView = rootView;
        this.mainSwitch = mainSwitch;
        this.appBar = appBar;
        this.firstInputLayout = firstInputLayout;
        this.secondInputLayout = secondInputLayout;
        this.messageView = messageView;
        this.contentLayout = contentLayout;
        this.mainButton = mainButton;
        this.optionButton = optionButton;
        this.optionLayout = optionLayout;
        this.optionSwitch = optionSwitch;
        this.optionImageButton = optionImageButton;
        this.statusLayout = statusLayout;
        this.statusProgressBar = statusProgressBar;
        this.statusProgressText = statusProgressText;
        this.toolbarLayout = toolbarLayout;
        this.toolbarTitle = toolbarTitle;
        this.toolbarButton = toolbarButton;
    }

    @NonNull
    public static SettingsBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so that, after a break, it still holds the ID that
        // was not found.
        int id;
        // The block exits normally only through the return at its end; the first null lookup
        // breaks out and skips all later ones.
        missingId: {
            id = ViewIds.main_switch;
            // main_switch is looked up first, so a layout lacking both it and app_bar reports
            // main_switch.
            SwitchCompat mainSwitch = ViewBindings.findChildViewById(rootView, id);
            if (mainSwitch == null) {
                break missingId;
            }
            id = ViewIds.app_bar;
            AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
            if (appBar == null) {
                break missingId;
            }
            id = ViewIds.first_input_layout;
            TextInputLayout firstInputLayout = ViewBindings.findChildViewById(rootView, id);
            if (firstInputLayout == null) {
                break missingId;
            }
            id = ViewIds.second_input_layout;
            TextInputLayout secondInputLayout = ViewBindings.findChildViewById(rootView, id);
            if (secondInputLayout == null) {
                break missingId;
            }
            id = ViewIds.message_text;
            TextView messageView = ViewBindings.findChildViewById(rootView, id);
            if (messageView == null) {
                break missingId;
            }
            id = ViewIds.content_layout;
            // Layout containers are required just like the controls, so removing only a wrapper
            // such as content_layout still fails the bind.
            LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
            if (contentLayout == null) {
                break missingId;
            }
            id = ViewIds.main_button;
            Button mainButton = ViewBindings.findChildViewById(rootView, id);
            if (mainButton == null) {
                break missingId;
            }
            id = ViewIds.option_button;
            Button optionButton = ViewBindings.findChildViewById(rootView, id);
            if (optionButton == null) {
                break missingId;
            }
            id = ViewIds.option_layout;
            LinearLayout optionLayout = ViewBindings.findChildViewById(rootView, id);
            if (optionLayout == null) {
                break missingId;
            }
            id = ViewIds.option_switch;
            SwitchCompat optionSwitch = ViewBindings.findChildViewById(rootView, id);
            if (optionSwitch == null) {
                break missingId;
            }
            id = ViewIds.option_image_button;
            ImageButton optionImageButton = ViewBindings.findChildViewById(rootView, id);
            if (optionImageButton == null) {
                break missingId;
            }
            id = ViewIds.status_layout;
            LinearLayout statusLayout = ViewBindings.findChildViewById(rootView, id);
            if (statusLayout == null) {
                break missingId;
            }
            id = ViewIds.status_progress_bar;
            // The status progress bar and its text use two separate IDs, and both must be present.
            ProgressBar statusProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (statusProgressBar == null) {
                break missingId;
            }
            id = ViewIds.status_progress_text;
            TextView statusProgressText = ViewBindings.findChildViewById(rootView, id);
            if (statusProgressText == null) {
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
            // The root must be a CoordinatorLayout, or this cast throws ClassCastException after
            // all seventeen lookups succeed.
            return new SettingsBinding((CoordinatorLayout) rootView, mainSwitch, appBar,
                    firstInputLayout, secondInputLayout, messageView, contentLayout, mainButton,
                    optionButton, optionLayout, optionSwitch, optionImageButton, statusLayout,
                    statusProgressBar, statusProgressText, toolbarLayout, toolbarTitle, toolbarButton);
        }
        // Turns the failing ID into its package:id/entry resource name; for example, a missing
        // toolbar_title gives a message ending in id/toolbar_title.
        String missingId = rootView.getResources().getResourceName(id);
        // Not caught here, so it reaches whoever called bind or inflate.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public static SettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // Convenience form: no parent, so no container layout parameters are generated and nothing
        // is attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so that the inflater returns the settings root itself rather
        // than parent, which bind needs; parent is still used for layout parameters.
        View root = inflater.inflate(LayoutIds.settings, parent, false);
        if (attachToParent) {
            // Runs only when attachToParent is true; a null parent here throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        // Narrower return type than ViewBinding.getRoot, so callers get the CoordinatorLayout
        // without casting.
        return rootView;
    }
}
