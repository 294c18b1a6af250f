package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import com.garlevan.android.tikapp.views.fields.Definitions.FieldSpec;
import com.garlevan.android.tikapp.views.fields.ViewConfig.ViewContext;

/**
 * Text field that always sends an empty value, whatever is typed.
 */
public class DateField extends EditTextField {

    public DateField(Context context, FieldSpec field, ViewContext settings) {
        super(context, field, settings);
    }

    @Override
    public FieldValue getValue() {
        return new FieldValue(getField().getId());
    }
}
