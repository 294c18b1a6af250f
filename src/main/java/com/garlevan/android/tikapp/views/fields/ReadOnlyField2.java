/*
 * Disabled text field that shows a value but reports the integer last passed to setValue instead
 * of parsing its text.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import app.menu.FormField;
import R.ListValue;
import app.menu.filter.Router;

public class ReadOnlyField2 extends EditTextField {

    /**
     * Starts at 0, so getValue returns 0 until setValue has run.
     */
    int rawValue = 0;

    public ReadOnlyField2(Context context, FormField def, Router settings) {
        super(context, def, settings);
        setEnabled(false);
    }

    @Override
    public FieldValue getValue() {
        return new FieldValue(getField().getId(), rawValue);
    }

    @Override
    public void setValue(ListValue value) {
        rawValue = value.getInt();
        super.setValue(value);
    }
}
