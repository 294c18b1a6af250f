/*
 * Integer text field limited to 20 characters, whose getValue returns a Long, or an empty
 * FieldValue when the text is empty or not a valid number.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.text.InputType;

import app.menu.FormField;
import app.menu.filter.Router;

public class MaxLenNumberField extends EditTextField {

    public MaxLenNumberField(Context context, FormField def, Router settings) {
        super(context, def, settings);
        super.setMaxLen(20);
        int inputType = getEditText().getInputType();
        getEditText().setInputType(inputType | InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    public FieldValue getValue() {
        if (getText().isEmpty()) {
            return new FieldValue(getField().getId());
        }
        // Values above the signed range come back as negative longs through parseUnsignedLong, for
        // example 18446744073709551615 becomes -1.
        Long val;
        try {
            // Digits are read as unsigned, as the field shows them, so 20 digits up to 2^64 - 1 fit.
            val = getText().startsWith("-") ? Long.valueOf(getText()) : Long.parseUnsignedLong(getText());
        } catch (NumberFormatException e) {
            // Overflow or stray characters, such as spaces or a number above 2^64 - 1, end here as
            // an empty value.
            return new FieldValue(getField().getId());
        }
        return new FieldValue(getField().getId(), val);
    }
}
