/*
 * Reads a number with an optional k, M or G suffix into a long, using decimal multiples, and
 * writes the field's long value back as text. getValue rejects text that fails isParseable, passes
 * plain numbers to FieldFormatter.parseLongValue and expands a suffix by appending zeros before
 * parsing. setValue leaves the edit text alone while it has focus and clears it for a zero value.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.text.InputType;

import app.menu.FormField;
import app.network.AddressUtils;
import R.ListValue;
import R.FieldFormatter;
import app.menu.filter.Router;

public class UnitNumberField extends EditTextField {

    public UnitNumberField(Context context, FormField def, Router settings) {
        super(context, def, settings);
        int inputType = getEditText().getInputType();
        getEditText().setInputType(inputType | InputType.TYPE_CLASS_TEXT);
    }

    @Override
    public String getRegexp() {
        // Digits followed by at most one unit letter in either case; an empty string also matches.
        return "\\d*[kKmMgG]?";
    }

    @Override
    public FieldValue getValue() {
        if (getText().isEmpty()) {
            return new FieldValue(getField().getId());
        }
        
        String val = getText();
        if (!isParseable()) {
            return new FieldValue(getField().getId());
        }

        // A value ending in a digit goes through FieldFormatter.parseLongValue. Otherwise the suffix is replaced by
        // zeros, so "5k" becomes 5000 and "2G" becomes 2000000000.
        String lastChar = val.substring(val.length()-1);
        if (AddressUtils.isDigits(lastChar)) {
            FieldFormatter.Formatters sp = FieldFormatter.Formatters;
            long sp_val = sp.parseLongValue(val);
            return new FieldValue(getField().getId(), sp_val);
        } else if (val.length() > 1) {
            // Expand the k/M/G suffix into decimal zeros
            String num = val.substring(0, val.length()-1);
            if (lastChar.toLowerCase().equals("k")) {
                num += "000";
            } else if (lastChar.toUpperCase().equals("M")) {
                num += "000000";
            } else if (lastChar.toUpperCase().equals("G")) {
                num += "000000000";
            }
            // A result beyond the long range, such as 9999999999G, marks the field with an error
            // and falls through to the empty value at the end.
            try {
                long longVal = Long.valueOf(num);
                return new FieldValue(getField().getId(), longVal);
            } catch (NumberFormatException e) {
                setError("Invalid value");
                showError();
            }
        } else {
            // A lone suffix letter with no digits counts as 0.
            return new FieldValue(getField().getId(), 0);
        }

        return new FieldValue(getField().getId());
    }

    @Override
    public void setValue(ListValue value) {
        // No raw value leaves the text as it is.
        if (value.getRawValue() == null) {
            return;
        } else if (value.getRawValue().equals(getValue())) {
            return;
        }

        // A focused field is being edited, so incoming values are dropped instead of replacing
        // what is being typed.
        if (getEditText().isFocused()) {
            return;
        }

        Object val = value.getRawValue();


        // Zero is shown as empty text; the early return skips setting text on a field that is
        // already empty.
        if (val == null || (long)val == 0) {
            String origin = "";
            if (getEditText().getText().length() == 0) {
                return;
            }

            getEditText().setTextKeepState(origin);
            return;
        }

        String origin = value.toString();
        getEditText().setTextKeepState(origin);
    }
}
