/*
 * Shows a version as text that can never be edited. The edit box is disabled at construction and
 * stays disabled whatever setEnabled is given, and getValue returns only the field id with a null
 * value.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import androidx.annotation.NonNull;

import app.menu.FormField;
import app.menu.filter.Router;

public class VersionField extends EditTextField {
    public VersionField(Context context, FormField def, Router router) {
        super(context, def, router);
        getEditText().setEnabled(false);
    }

    @NonNull
    @Override
    public FieldValue getValue() {
        return new FieldValue(getField().getId());
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Ignores the argument, so the factory's enable and disable calls cannot make this field
        // editable.
        getEditText().setEnabled(false);
    }
}
