/*
 * Holds a 64-bit value beside the number field's own state: getValue returns longValue, which
 * setValue records before passing the list value on to the parent.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import androidx.annotation.NonNull;

import R.ListValue;
import app.menu.FormField;
import app.menu.filter.Router;

public class LongField extends NumberField
{
    /**
     * Public and read directly by getValue, so any code that assigns it changes what the field
     * reports.
     */
    public long longValue;

    public LongField(@NonNull Context context, FormField spec, Router viewContext)
    {
        super(context, spec, viewContext);
        longValue=0;
    }

    @Override
    public FieldValue getValue()
    {
        return new FieldValue(getField().getId(), longValue);
    }


    @Override
    public void setValue(ListValue values)
    {
        this.longValue = values.getLong();
        super.setValue(values);
    }
}
