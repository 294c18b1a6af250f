/*
 * Signed integer text field whose getValue returns a Long, or an empty FieldValue for empty text.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.text.InputType;

import app.menu.FormField;
import app.menu.filter.Router;

public class NumberField extends EditTextField {

    public NumberField(Context context, FormField def, Router settings) {
        super(context, def, settings);
        int inputType = getEditText().getInputType();
        getEditText().setInputType(inputType | InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    public FieldValue getValue() {
        if (getText().isEmpty()) {
            return new FieldValue(getField().getId());
        }
        Long val;
        try {
            // Spaces are stripped first, so "1 000 000" reads as 1000000; any other non-digit, or
            // a value outside the long range, gives an empty value.
            val = Long.valueOf(getText().replace(" ",""));
        } catch (NumberFormatException e) {
            return new FieldValue(getField().getId());
        }
        return new FieldValue(getField().getId(), val);
    }
}
