/*
 * Integer text field with optional range checks. The text is either a name from the field's value
 * node, which is mapped back to its key, or a number parsed in the field's radix.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.text.InputType;
import android.util.SparseArray;

import app.resources.ResourceIds;
import app.menu.FormField;
import app.network.AddressUtils;
import app.menu.filter.Router;

public class NumberField2 extends EditTextField {

    protected boolean numericOnly = false;

    public NumberField2(Context context, FormField field, Router settings) {
        super(context, field, settings);
        super.setMaxLen(10);
        // True when the field has a value node; in that case the text may be one of that node's
        // names.
        numericOnly = field.hasValueNode();
        if (!numericOnly) {
            // A radix above 10 keeps the full keyboard, because digits beyond 9 are written as
            // letters.
            if (field.getRadix() <= 10) {
                getEditText().setInputType(getEditText().getInputType() | InputType.TYPE_CLASS_NUMBER);
            }
        }
    }

    @Override
    public String validate(String value) {
        if (!getField().hasValueNode()) {
            int max = getField().getMax();
            int min = getField().getMin();
            // A bound of zero means unbounded; when both bounds are zero, no check runs.
            if (max != 0 || min != 0) {
                // Keeping the text under 10 characters keeps the parse within int range; longer
                // text always counts as out of range.
                boolean ok = value.length() < 10;
                Integer intValue = 0;

                // Empty or non-digit text is checked as 0, so with min 5 it fails.
                if (ok && !value.isEmpty() && AddressUtils.isDigits(value)) {
                    intValue = Integer.valueOf(value);
                }

                // With min 1 and max 100, "250" fails and "50" passes; an empty return string
                // means the value is valid.
                ok = ok && ((max == 0 || max >= intValue) && (min == 0 || min <= intValue));

                if (!ok) {
                    return getResources().getString(ResourceIds.valueOutOfRange, min, max);
                }

            }
        }
        return "";
    }

    @Override
    public String getRegexp() {
        if (!numericOnly) {
            return "[\\d]+";
        } else {
            return super.getRegexp();
        }
    }

    @Override
    public FieldValue getValue() {
        if (getText().isEmpty()) {
            if (getField().isOpt() && getField().getOptVal() != null) {
                return new FieldValue(getField().getId(), getField().getOptVal());
            } else {
                return new FieldValue(getField().getId());
            }
        }
        if (numericOnly) {
            SparseArray<String> values = getField().getValueNode().buildValues(getField());
            for (int i = 0; i < values.size(); ++i) {
                // If the text exactly matches one of the built names, that name's key is sent.
                if (values.valueAt(i).equals(getText())) {
                    return new FieldValue(getField().getId(), values.keyAt(i));
                }
            }
        }

        if (AddressUtils.isNumeric(getText())) {
            // The text is parsed as a long in the field's radix, then cast to int, which keeps
            // only the low 32 bits; in radix 10, "42" sends 42.
            long result = Long.valueOf(getText(), getField().getRadix());
            return new FieldValue(getField().getId(), (int) result);
        }

        return new FieldValue(getField().getId());
    }
}
