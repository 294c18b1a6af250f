/*
 * Shows a disabled text field whose getValue always returns just the field id with a null value.
 * Its text therefore never feeds back into the list value.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import androidx.annotation.NonNull;

import app.menu.FormField;
import app.menu.filter.Router;

public class KbytesField extends EditTextField {
    public KbytesField(Context context, FormField def, Router router) {
        super(context, def, router);
        setEnabled(false);
    }

    @NonNull
    @Override
    public FieldValue getValue() {
        return new FieldValue(getField().getId());
    }
}
