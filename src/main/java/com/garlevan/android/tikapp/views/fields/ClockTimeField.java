/*
 * Text field for a time of day, sent as the number of seconds it represents; requests to enable or
 * disable it are ignored.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import app.menu.FormField;
import app.network.AddressUtils;
import app.menu.filter.Router;

public class ClockTimeField extends EditTextField {

    public ClockTimeField(Context context, FormField field, Router settings) {
        super(context, field, settings);
    }

    @Override
    public FieldValue getValue() {
        int[] res = AddressUtils.parseTime(getText());
        // Hours, minutes and seconds are combined into seconds, so 1, 2, 3 gives 3600 + 120 + 3 =
        // 3723.
        int result = res[0] * 3600 + res[1] * 60 + res[2];
        return new FieldValue(getField().getId(), result);
    }

    @Override
    public void setEnabled(boolean enabled) {
    }
}
