/*
 * ReadOnlyTextField shows a value's string in a plain text view with the label hidden; it reports
 * only its field id and ignores enabling.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.widget.TextView;

import R.ListValue;
import app.menu.FormField;
import app.menu.filter.Router;

public class ReadOnlyTextField extends FieldView {

    private TextView textView;

    public ReadOnlyTextField(Context context, FormField field, Router ctx) {
        super(context, field, ctx);


        textView = new TextView(context);
        // The text view is added to this view directly, not to the fields layout.
        addView(textView);
        hideLabel();
    }

    @Override
    public FieldValue getValue() {
        return new FieldValue(getField().getId());
    }

    @Override
    public void setEnabled(boolean active) {

    }

    @Override
    public void setValue(ListValue value) {
        textView.setText(value.toString());
    }
}
