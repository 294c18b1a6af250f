/*
 * Edits a time interval as text, either as "[Nd ]h:m:s" or, when the field has a value node, as
 * one of that node's named values. getValue turns named text into its key and parses anything
 * else, multiplying by the field's scale. validate checks the scaled result against the field's
 * min and max.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import app.menu.FormField;
import app.menu.filter.Router;
import app.network.AddressUtils;
import app.resources.ResourceIds;

// format 1d11:12:13 or 20:20:20
public class IntervalField extends EditTextField {

    /**
     * Fixed at construction; it picks the regexp and enables the named-value lookup in getValue.
     */
    private boolean lookupMode;

    public IntervalField(Context context, FormField def, Router router) {
        super(context, def, router);
        lookupMode = def.hasValueNode();
    }

    @Override
    public String validate(String text) {
        // Fields with a value node skip range checking entirely.
        if (getField().hasValueNode()) {
            return "";
        }

        int max = getField().getMax();
        int min = getField().getMin();

        // Both bounds being 0 means no range; otherwise each bound is checked only when it is
        // positive.
        if (max!=0 || min!=0) {
            // Compares in scaled units, while the error message divides the bounds back by the
            // scale so they read as clock text.
            int value = AddressUtils.parseInterval(getText())*getField().getScale();
            if ((max > 0 && max < value) || (min > 0 && min > value)) {
                String mins = AddressUtils.clockToString(min/getField().getScale());
                String maxs = AddressUtils.clockToString(max/getField().getScale());
                return getResources().getString(ResourceIds.intervalRangeError, mins, maxs);
            }
        }
        return "";
    }

    @Override
    public String getRegexp() {
        return lookupMode ? ".+" : "(\\d+d\\s?)?(\\d\\d?:){2}(\\d\\d?)";
    }

    @NonNull
    @Override
    public FieldValue getValue() {
        String text = getText();
        // An empty field counts as a zero interval.
        if (text.isEmpty()) {
            text = "00:00:00";
        }

        // Named values must match exactly; text that matches none falls through to interval
        // parsing.
        if (lookupMode) {
            SparseArray<String> possibleValues = getField().getValueNode().buildValues(getField());
            for (int i=0; i<possibleValues.size(); i++) {
                int v = possibleValues.keyAt(i);
                String text2 = possibleValues.valueAt(i);
                if (text2.equals(text)) {
                    return new FieldValue(getField().getId(), v);
                }
            }
        }

        int value = AddressUtils.parseInterval(text);
        return new FieldValue(getField().getId(), value*getField().getScale());
    }
}
