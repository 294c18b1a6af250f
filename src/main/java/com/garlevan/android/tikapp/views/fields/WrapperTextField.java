package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import spec.FieldSpec;
import ui.ViewContext;

/**
 * Behaves exactly as EditTextField and adds no behaviour of its own.
 */
public class WrapperTextField extends EditTextField {

    public WrapperTextField(Context context, FieldSpec fieldSpec, ViewContext settings) {
        super(context, fieldSpec, settings);
    }
}
