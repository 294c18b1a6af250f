/*
 * Date text field whose getValue reports the field's id with no value attached, so the typed text
 * is never sent.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import app.menu.FormField;
import app.menu.filter.Router;

public class DateField extends EditTextField {

    public DateField(Context context, FormField field, Router settings) {
        super(context, field, settings);
    }

    @Override
    public FieldValue getValue() {
        return new FieldValue(getField().getId());
    }
}
