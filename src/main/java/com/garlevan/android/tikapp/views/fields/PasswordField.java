/*
 * Password input whose visibility starts from the global Router.hidePasswords flag. A toggle
 * button beside the text switches it between hidden and visible, but only when the settings allow
 * secure input. Without secure input the toggle is removed and the text is always hidden.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.resources.DrawableIds;
import app.resources.ViewIds;

public class PasswordField extends EditTextField {
    private ImageButton toggleButton;
    private boolean passwordVisible;

    public PasswordField(Context context, app.menu.FormField field, app.menu.filter.Router settings) {
        super(context, field, settings);

        passwordVisible = !app.menu.filter.Router.hidePasswords;

        toggleButton = findViewById(ViewIds.passwordToggle);

        if (this.settings.hasSecureInput()) {
            toggleButton.setVisibility(View.VISIBLE);
            // Passing true to updateInputMode forces hidden mode, so the field starts hidden
            // exactly when passwordVisible is false.
            updateInputMode(!passwordVisible);
            toggleButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing the current flag hides a visible password, or shows a hidden one;
                    // the flag is flipped afterwards to match.
                    updateInputMode(passwordVisible);
                    passwordVisible = !passwordVisible;
                }
            });
        }
        else {
            // Without secure input, the text stays hidden and the toggle is removed from the
            // layout.
            passwordVisible = false;
            toggleButton.setVisibility(View.GONE);
            updateInputMode(false);
        }

        getFieldsLayout().setOrientation(LinearLayout.HORIZONTAL);
        // Zero width with weight 1 lets the text take all width left beside the toggle in the
        // horizontal row.
        getEditText().setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        getFieldsLayout().setGravity(Gravity.CENTER_VERTICAL);

        lock();
    }

    private void updateInputMode(boolean force) {
        if (!force && settings.hasSecureInput()) {
            // The visible variant is multi-line text with the visible-password variation.
            getEditText().setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            toggleButton.setImageResource(DrawableIds.passwordVisibleIcon);
        }
        else {
            getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            toggleButton.setImageResource(DrawableIds.passwordHiddenIcon);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // The toggle stays enabled even when the field is disabled, so a locked password can still
        // be revealed.
        toggleButton.setEnabled(true);
    }
}
