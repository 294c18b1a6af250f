/*
 * Binds the page detail layout to typed views. inflate builds LayoutIds.page_detail and hands its
 * root to bind, which resolves eight required children in a fixed order and throws
 * NullPointerException naming the first ID it cannot find. Each found child becomes a public final
 * field, and the LinearLayout root is kept private behind getRoot.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ViewIds;
import app.resources.LayoutIds;

public final class PageDetailBinding implements ViewBinding {

    /**
     * Typed as TextView to match what bind finds under cancel_button, so Button-specific methods
     * need a cast.
     */
    @NonNull
    public final TextView cancelButton;

    @NonNull
    public final Button confirmButton;

    /**
     * Filled from the image ID and typed as ImageView.
     */
    @NonNull
    public final ImageView countView;

    /**
     * Filled from date_button and typed as Button.
     */
    @NonNull
    public final Button dateView;

    @NonNull
    public final TextView iconView;

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView statusView;

    @NonNull
    public final TextView subtitleView;

    @NonNull
    public final TextView titleView;

    /**
     * Parameters follow the lookup order in bind rather than field declaration order, so dateView
     * comes before countView here.
     */
    private PageDetailBinding(@NonNull LinearLayout rootView, @NonNull TextView cancelButton,
            @NonNull Button confirmButton, @NonNull Button dateView, @NonNull ImageView countView,
            @NonNull TextView iconView, @NonNull TextView statusView,
            @NonNull TextView subtitleView, @NonNull TextView titleView) {
        this.rootView = rootView;
        this.cancelButton = cancelButton;
        this.confirmButton = confirmButton;
        this.dateView = dateView;
        this.countView = countView;
        this.iconView = iconView;
        this.statusView = statusView;
        this.subtitleView = subtitleView;
        this.titleView = titleView;
    }

    @NonNull
    public static PageDetailBinding bind(@NonNull View rootView) {
        // Keeps the latest ID tried: if icon_text is absent, the break leaves id at icon_text, the
        // message names it, and status_text onward are never searched.
        int id;
        missingId: {
            id = ViewIds.cancel_button;
            TextView cancelButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }
            id = ViewIds.confirm_button;
            Button confirmButton = ViewBindings.findChildViewById(rootView, id);
            if (confirmButton == null) {
                break missingId;
            }
            id = ViewIds.date_button;
            Button dateView = ViewBindings.findChildViewById(rootView, id);
            if (dateView == null) {
                break missingId;
            }
            id = ViewIds.image;
            ImageView countView = ViewBindings.findChildViewById(rootView, id);
            if (countView == null) {
                break missingId;
            }
            id = ViewIds.icon_text;
            TextView iconView = ViewBindings.findChildViewById(rootView, id);
            if (iconView == null) {
                break missingId;
            }
            id = ViewIds.status_text;
            TextView statusView = ViewBindings.findChildViewById(rootView, id);
            if (statusView == null) {
                break missingId;
            }
            id = ViewIds.subtitle_text;
            TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
            if (subtitleView == null) {
                break missingId;
            }
            id = ViewIds.title_text;
            TextView titleView = ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }
            // The layout root must be a LinearLayout; otherwise this cast throws
            // ClassCastException after all eight lookups succeed.
            return new PageDetailBinding((LinearLayout) rootView, cancelButton, confirmButton,
                    dateView, countView, iconView, statusView, subtitleView, titleView);
        }
        // getResourceName gives the full package:id/entry name for the error text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public static PageDetailBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent, so the root gets no container layout parameters and is not attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PageDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so that the returned view is the page root that bind expects,
        // not parent.
        View root = inflater.inflate(LayoutIds.page_detail, parent, false);
        if (attachToParent) {
            // Runs only when attachToParent is true, and then parent must be non-null.
            parent.addView(root);
        }
        return bind(root);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
