/*
 * Parses a 32-bit identifier typed either as one decimal number or as two 16-bit halves written
 * "high.low".
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import androidx.annotation.NonNull;

import app.menu.FormField;
import app.menu.filter.Router;

public class DottedIdField extends EditTextField {

    public DottedIdField(@NonNull Context context, FormField spec, Router viewContext) {
        super(context, spec, viewContext);
    }

    @Override
    public String getRegexp() {
        return "(\\d{1,5}\\.\\d{1,5})|(\\d{1,10})";
    }

    @Override
    public FieldValue getValue()
    {
        // Empty text, or text longer than 11 characters, yields a FieldValue with no value.
        if (getText().isEmpty())
            return new FieldValue(getField().getId());

        if(getText().length()>11)
            return new FieldValue(getField().getId());

        int s;

        // Any split other than exactly two parts reads only its first part.
        String[] values=getText().split("\\.");
        if(values.length==2)
        {
            // "high.low" packs two 16-bit halves into one 32-bit value
            long low,high;
            high=Long.valueOf(values[0]);
            if(high<0||high>=0x10000L)
                return new FieldValue(getField().getId());
            low=Long.valueOf(values[1]);
            if(low<0||low>=0x10000L)
                return new FieldValue(getField().getId());
            // Example: "1.2" gives 2 + 1 * 65536 = 65538; "65535.65535" gives 4294967295, which
            // the int cast turns into -1.
            s = (int) (low+high*0x10000L);
        }
        else
        {
            Long low = Long.valueOf(values[0]);
            if(low<0||low>=0x1_0000_0000L)
                return new FieldValue(getField().getId());
            // Values from 2^31 up wrap to negative ints, so 4294967295 becomes -1, the same as in
            // the dotted form.
            s = low.intValue();
        }

        return new FieldValue(getField().getId(), s);
    }
}
