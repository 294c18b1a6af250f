/*
 * Text field for a single number or a lo-hi range; it sends the low end as the value and puts the
 * high end in extras under the field's high id.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import app.menu.FormField;
import app.menu.filter.Router;

public class NumberRangeField extends EditTextField {

    public NumberRangeField(Context context, FormField field, Router settings) {
        super(context, field, settings);
    }

    @Override
    public String getRegexp() {
        // Allowing at most 9 digits per side keeps Integer.valueOf within int range.
        return "^\\d{1,9}(-\\d{1,9})?$";
    }

    @Override
    public FieldValue getValue() {
        FieldValue fv = new FieldValue(getField().getId());
        String text = getText();
        if (text.matches(getRegexp())) {
            String[] parts = text.split("-");
            Integer loVal = Integer.valueOf(parts[0]);
            // The last part is the high end: "10-20" gives 10 and 20, while "7" gives 7 and 7;
            // text that does not match sends no value.
            Integer hiVal = Integer.valueOf(parts[parts.length - 1]);
            fv = new FieldValue(getField().getId(), loVal);
            fv.extras.put(getField().getHighId(), hiVal);
        }
        return fv;
    }
}
