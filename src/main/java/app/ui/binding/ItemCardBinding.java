/*
 * Binds the item card layout to typed views. inflate builds LayoutIds.item_card and passes its
 * root to bind, which looks up four required children in a fixed order and throws
 * NullPointerException naming the first missing ID. getRoot returns the LinearLayout root that
 * bind received.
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

public final class ItemCardBinding implements ViewBinding {

    @NonNull
    public final Button actionButton;

    @NonNull
    public final TextView nameView;

    @NonNull
    public final TextView priceView;

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView thumbnailView;

    private ItemCardBinding(@NonNull LinearLayout rootView, @NonNull Button actionButton,
            @NonNull ImageView thumbnailView, @NonNull TextView nameView,
            @NonNull TextView priceView) {
        this.rootView = rootView;
        this.actionButton = actionButton;
        this.thumbnailView = thumbnailView;
        this.nameView = nameView;
        this.priceView = priceView;
    }

    @NonNull
    public static ItemCardBinding bind(@NonNull View rootView) {
        // Holds the ID of the lookup in progress, so after a break the error message names the
        // child that was absent.
        int id;
        missingId: {
            id = ViewIds.action_button;
            Button actionButton = ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }
            id = ViewIds.image;
            ImageView thumbnailView = ViewBindings.findChildViewById(rootView, id);
            if (thumbnailView == null) {
                break missingId;
            }
            id = ViewIds.info_text;
            // Field names differ from the IDs: info_text fills nameView and subtitle_text fills
            // priceView.
            TextView nameView = ViewBindings.findChildViewById(rootView, id);
            if (nameView == null) {
                break missingId;
            }
            id = ViewIds.subtitle_text;
            TextView priceView = ViewBindings.findChildViewById(rootView, id);
            if (priceView == null) {
                break missingId;
            }
            // The layout root must be a LinearLayout, or this cast throws ClassCastException.
            return new ItemCardBinding((LinearLayout) rootView, actionButton, thumbnailView,
                    nameView, priceView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public static ItemCardBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent means no container layout parameters are generated for the card root, and it
        // is not attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemCardBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToRoot false so that the card root, not parent, is returned and
        // bound; attachToParent then adds it via addView and needs a non-null parent.
        View root = inflater.inflate(LayoutIds.item_card, parent, false);
        if (attachToParent) {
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
