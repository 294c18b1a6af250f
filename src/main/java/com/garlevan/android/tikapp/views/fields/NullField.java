/*
 * Field view with no content: getValue returns a FieldValue carrying only the field id, while
 * setValue and setEnabled do nothing. RepeatableFieldView uses one inside its placeholder row.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import app.menu.FormField;
import R.ListValue;
import app.menu.filter.Router;

public class NullField extends FieldView {

    public NullField(Context context, FormField def, Router settings) {
        super(context, def, settings);
    }

    @Override
    public FieldValue getValue() {
        return new FieldValue(getField().getId());
    }

    @Override
    public void setValue(ListValue listVal) {}

    @Override
    public void setEnabled(boolean enabled) {}
}
