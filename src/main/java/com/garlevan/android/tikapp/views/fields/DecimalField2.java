/*
 * Numeric text field that sends the typed number truncated to an int, or no value when the text
 * holds no usable number.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.text.InputType;

import app.menu.FormField;
import app.menu.filter.Router;

public class DecimalField2 extends EditTextField {

    public DecimalField2(Context context, FormField field, Router settings) {
        super(context, field, settings);
        getEditText().setInputType(getEditText().getInputType() | InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    public FieldValue getValue() {
        if (getText().isEmpty()) {
            return new FieldValue(getField().getId());
        }
        // find number
        String onlyNumbers = getText().replaceAll("[^\\d.]","");
        try {
            return new FieldValue(getField().getId(), Double.valueOf(onlyNumbers).intValue());
        } catch (NumberFormatException e) {
            return new FieldValue(getField().getId());
        }
    }
}
