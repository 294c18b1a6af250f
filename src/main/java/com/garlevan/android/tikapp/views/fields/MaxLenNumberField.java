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
        Long val = Long.valueOf(getText());
        return new FieldValue(getField().getId(), val);
    }
}
