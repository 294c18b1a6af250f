/*
 * Numeric text input: ORs the number input class into the EditText's existing input type, so flags
 * already set by EditTextField stay in place.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.text.InputType;

import app.menu.FormField;
import app.menu.filter.Router;

public class DecimalField extends EditTextField {

    public DecimalField(Context context, FormField def, Router settings) {
        super(context, def, settings);
        int inputType = getEditText().getInputType();
        getEditText().setInputType(inputType | InputType.TYPE_CLASS_NUMBER);
    }
}
