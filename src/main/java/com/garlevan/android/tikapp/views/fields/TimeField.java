/*
 * Text field for an interval typed as an optional single digit and "d", then three colon-separated
 * groups, such as "1d 02:03:04" or "2:03:04". AddressUtils.parseInterval turns the text into the
 * int value, and empty text gives a FieldValue with no value.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import androidx.annotation.NonNull;

import app.menu.FormField;
import app.network.AddressUtils;
import app.menu.filter.Router;

public class TimeField extends EditTextField {
    public TimeField(@NonNull Context context, FormField spec, Router viewContext) {
        super(context, spec, viewContext);
    }

    @Override
    public String getRegexp() {
        return "(\\dd\\s?)?(\\d\\d?:){2}(\\d\\d?)";
    }

    @Override
    public FieldValue getValue()
    {
        if(getText().isEmpty())
            return new FieldValue(getField().getId());

        int s = AddressUtils.parseInterval(getText());

        return new FieldValue(getField().getId(), s);
    }
}
