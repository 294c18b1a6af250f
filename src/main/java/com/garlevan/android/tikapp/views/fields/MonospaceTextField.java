/*
 * MonospaceTextField displays a string value in a monospace, horizontally scrollable text view; it
 * reports only its field id as its value and ignores enabling.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.garlevan.android.tikapp.activities.MainActivity;

import R.ListValue;
import app.menu.FormField;
import app.menu.filter.Router;

public class MonospaceTextField extends FieldView {

    private TextView monoView;

    public MonospaceTextField(Context context, FormField field, Router viewContext) {
        super(context, field, viewContext);

        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        monoView = new TextView(context);
        monoView.setTypeface(Typeface.MONOSPACE);
        // 24 dp of bottom padding in pixels; at density 2.0 this is 48.
        monoView.setPadding(0,0,0,(int)(MainActivity.Companion.getDensity() * 24));
        scrollView.addView(monoView);

        getFieldsLayout().addView(scrollView);
    }

    @Override
    public FieldValue getValue() {
        // Only the id is reported, since this field holds no editable value.
        return new FieldValue(getField().getId());
    }

    @Override
    public void setEnabled(boolean active) {

    }

    @Override
    public void setValue(ListValue value) {
        // Raw values that are not strings leave the shown text unchanged.
        Object rawValue = value.getRawValue();
        if (rawValue instanceof String) {
            monoView.setText((String)rawValue);
        }
    }


}
