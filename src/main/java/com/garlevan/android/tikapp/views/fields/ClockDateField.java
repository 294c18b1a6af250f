package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import com.garlevan.android.tikapp.views.fields.Definitions.FieldSpec;
import com.garlevan.android.tikapp.views.fields.Records.RecordValues;
import com.garlevan.android.tikapp.views.fields.Utils.IpUtils;
import com.garlevan.android.tikapp.views.fields.ViewConfig.ViewContext;

/**
 * Date text field whose enabled state ignores setEnabled calls.
 */
public class ClockDateField extends EditTextField {

    public ClockDateField(Context context, FieldSpec field, ViewContext settings) {
        super(context, field, settings);
    }

    @Override
    public FieldValue getValue() {
        // The typed text is converted to an int by IpUtils.parseDate before it is sent.
        int result = IpUtils.parseDate(getText(), true);
        return new FieldValue(getField().getId(), result);
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void setValue(RecordValues value) {
        super.setValue(value);
    }
}
