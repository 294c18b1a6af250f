package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import com.garlevan.android.tikapp.views.fields.schema.FieldSpec;
import com.garlevan.android.tikapp.views.fields.data.RecordValues;
import com.garlevan.android.tikapp.views.fields.ui.ViewContext;

/**
 * Disabled text field whose value is the int last passed to setValue, not the shown text. It is 0
 * until set.
 */
public class ReadOnlyField2 extends EditTextField {

    int rawValue = 0;

    public ReadOnlyField2(Context context, FieldSpec def, ViewContext settings) {
        super(context, def, settings);
        setEnabled(false);
    }

    @Override
    public FieldValue getValue() {
        return new FieldValue(getField().getId(), rawValue);
    }

    @Override
    public void setValue(RecordValues value) {
        rawValue = value.getInt();
        super.setValue(value);
    }
}
