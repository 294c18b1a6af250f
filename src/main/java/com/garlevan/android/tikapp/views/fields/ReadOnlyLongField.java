/*
 * A long field that stays disabled: the constructor disables it, and setEnabled passes false to
 * the parent whatever the caller asks.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import androidx.annotation.NonNull;

import app.menu.FormField;
import app.menu.filter.Router;

public class ReadOnlyLongField extends LongField
{
    public ReadOnlyLongField(@NonNull Context context, FormField spec, Router viewContext)
    {
        super(context, spec, viewContext);
        setEnabled(false);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(false);
    }
}
