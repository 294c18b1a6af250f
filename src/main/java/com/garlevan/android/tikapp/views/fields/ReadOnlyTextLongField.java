/*
 * A disabled text field that also keeps the list value's long. getValue returns that stored long
 * rather than anything taken from the text. setValue lets the parent display the value first and
 * then records the long.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import androidx.annotation.NonNull;

import R.ListValue;
import app.menu.FormField;
import app.menu.filter.Router;

public class ReadOnlyTextLongField extends EditTextField
{
    long longValue=0;

    public ReadOnlyTextLongField(@NonNull Context context, FormField spec, Router viewContext)
    {
        super(context, spec, viewContext);
        setEnabled(false);
    }

    @Override
    public FieldValue getValue()
    {
        return new FieldValue(getField().getId(), longValue);
    }

    @Override
    public void setValue(ListValue values)
    {
        super.setValue(values);
        this.longValue=values.getLong();
    }


}
