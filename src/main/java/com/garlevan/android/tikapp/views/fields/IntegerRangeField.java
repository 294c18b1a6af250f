/*
 * Parses an integer range typed as "N", "N..M" or "..M". The text is split on "..": the first part
 * becomes the main value and the last part the high bound, stored as an extra under the field's
 * high id.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import androidx.annotation.NonNull;

import app.menu.FormField;
import app.menu.filter.Router;
import app.network.AddressUtils;

public class IntegerRangeField extends EditTextField {

    public IntegerRangeField(Context context, FormField def, Router settings) {
        super(context, def, settings);
    }


    @Override
    public String getRegexp() {
        // N, N..M or ..M, up to three digits each, optionally negative
        return "(-?\\d{1,3}(\\.\\.)(-?\\d{1,3}))|(-?\\d{1,3})|(\\.\\.-?\\d{1,3})";
    }

    @NonNull
    @Override
    public FieldValue getValue() {
        // Starts at 0, so a missing numeric low part leaves 0.
        FieldValue result = new FieldValue(getField().getId(), 0);
        String []ranges = getText().split("\\.\\.");

        if (ranges.length==1 && getText().startsWith("..")) {
            result.value = 0;
        }
        // For "5..10" the low is 5 and the high 10. For a single "7" both indexes hit the same
        // element, so the low and the high are both 7.
        if (AddressUtils.isNumeric(ranges[0])) {
            result.value = Integer.parseInt(ranges[0]);
        }
        if (AddressUtils.isNumeric(ranges[ranges.length-1])) {
            Integer maxValue = Integer.valueOf(ranges[ranges.length - 1]);
            result.extras.put(getField().getHighId(), maxValue);
        }
        return result;
    }

}
