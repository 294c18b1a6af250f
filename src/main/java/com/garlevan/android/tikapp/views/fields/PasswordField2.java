/*
 * PasswordField2 is an EditTextField with password input, a horizontal fields layout with the edit
 * text taking the free width, and the field locked from the start.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.menu.FormField;
import app.menu.filter.Router;

public class PasswordField2 extends EditTextField {

    public PasswordField2(Context context, FormField field, Router vctx) {
        super(context, field, vctx);

        LinearLayout linear_layout = getFieldsLayout();
        linear_layout.setOrientation(LinearLayout.HORIZONTAL);
        getEditText().setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // lock also hides the copy button through EditTextField.lock.
        lock();
    }
}
