package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.text.InputType;

import com.garlevan.android.tikapp.views.fields.schema.FieldSpec;
import com.garlevan.android.tikapp.views.fields.ui.ViewContext;

/**
 * Numeric keyboard only. Reading the value is left to EditTextField.
 */
public class DecimalField extends EditTextField {

    public DecimalField(Context context, FieldSpec def, ViewContext settings) {
        super(context, def, settings);
        int inputType = getEditText().getInputType();
        getEditText().setInputType(inputType | InputType.TYPE_CLASS_NUMBER);
    }
}
