/*
 * Edits a signed hours:minutes offset and returns it as a number of seconds.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import app.menu.FormField;
import app.menu.filter.Router;

public class TimeOffsetField extends EditTextField {

    public TimeOffsetField(Context context, FormField fieldSpec, Router settings) {
        super(context, fieldSpec, settings);
    }

    @Override
    public String getRegexp() {
        // Accepts an optional sign, one or two hour digits, a colon, and one or two minute digits,
        // e.g. "-5:30".
        return "[+-]?\\d\\d?:\\d\\d?";
    }

    @Override
    public FieldValue getValue() {
        // "+3:15" gives 3×3600 + 15×60 = 11700, and "-5:30" gives −18000 − 1800 = −19800. The sign
        // is read from the text, so "-0:30" still gives −1800. Hours alone ("4") give 14400, empty
        // text gives 0, and non-numeric parts throw NumberFormatException.
        String[] val = getText().replace("+", "").split(":");
        if (val.length == 2) {
            int sec = Integer.valueOf(val[0]) * 3600;
            if (val[0].trim().startsWith("-")) {
                sec -= Integer.valueOf(val[1]) * 60;
            } else {
                sec += Integer.valueOf(val[1]) * 60;
            }
            return new FieldValue(getField().getId(), sec);
        } else if (val.length == 1 && !val[0].isEmpty()) {
            return new FieldValue(getField().getId(), Integer.valueOf(val[0]) * 3600);
        }
        return new FieldValue(getField().getId(), 0);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }
}
