/*
 * Text field for a date whose typed text is sent as an int under the field's id; requests to
 * enable or disable it are ignored.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import app.menu.FormField;
import R.ListValue;
import app.network.AddressUtils;
import app.menu.filter.Router;

public class ClockDateField extends EditTextField {

    public ClockDateField(Context context, FormField field, Router settings) {
        super(context, field, settings);
    }

    @Override
    public FieldValue getValue() {
        // The typed text is converted to an int by AddressUtils.parseDate before it is sent.
        int result = AddressUtils.parseDate(getText(), true);
        return new FieldValue(getField().getId(), result);
    }

    /**
     * The empty body means enable and disable requests leave the field's state unchanged.
     */
    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void setValue(ListValue value) {
        super.setValue(value);
    }
}
