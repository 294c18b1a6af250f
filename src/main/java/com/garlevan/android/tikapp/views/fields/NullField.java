package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import com.garlevan.android.tikapp.views.fields.schema.FieldSpec;
import com.garlevan.android.tikapp.views.fields.data.RecordValues;
import com.garlevan.android.tikapp.views.fields.ui.ViewContext;

public class NullField extends FieldView {

    public NullField(Context context, FieldSpec def, ViewContext settings) {
        super(context, def, settings);
    }

    @Override
    public FieldValue getValue() {
        return new FieldValue(getField().getId());
    }

    @Override
    public void setValue(RecordValues listVal) {}

    @Override
    public void setEnabled(boolean enabled) {}
}
