/*
 * Read-only decimal field that displays how much a watched entry changed since the previous
 * update, keeping the last raw reading between calls.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import app.menu.FormField;
import R.ListValue;
import app.menu.filter.Router;

public class ChangeRateField extends DecimalField2 {

    private int previousValue = 0;

    public ChangeRateField(Context context, FormField field, Router settings) {
        super(context, field, settings);
        setEnabled(false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Always passes false, so callers can never enable this field.
        super.setEnabled(false);
    }

    @Override
    public void setValue(ListValue value) {
        // shows the difference to the previously received value
        int currentValue = value.getContext().findNamedEntry(getField().getValue()).getInt();
        // A previousValue of zero means there is no earlier reading, so the first update shows 0;
        // readings of 100 then 130 show 30.
        value.setValue(previousValue != 0 ? currentValue - previousValue : 0);
        previousValue = currentValue;
        super.setValue(value);
    }
}
