/*
 * Edits a number with an optional k/K or m/M suffix, scaling by a thousand or a million. It does
 * this by appending zeros to the digits before parsing. setValue pushes the stored value into the
 * text only while the user is not editing it.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.text.InputType;

import androidx.annotation.NonNull;

import app.menu.FormField;
import app.menu.filter.Router;
import app.network.AddressUtils;
import R.FieldFormatter;
import R.ListValue;

public class UnitField extends EditTextField {

    public UnitField(Context context, FormField def, Router router) {
        super(context, def, router);
        getEditText().setInputType(getEditText().getInputType()|InputType.TYPE_CLASS_TEXT);
    }

    @Override
    public String getRegexp() {
        // Digits followed by at most one suffix letter; a lone suffix such as "k" also matches.
        return "\\d*[kKmM]?";
    }

    @NonNull
    @Override
    public FieldValue getValue() {
        if (getText().isEmpty()) {
            // unspecified
            return new FieldValue(getField().getId());
        }

        String text = getText();
        // The base isParseable always returns true, so this branch is only taken if a subclass
        // overrides it.
        if (!isParseable()) {
            return new FieldValue(getField().getId());
        } else {
            String lastChar = text.substring(text.length() - 1);
            // Text ending in a digit has no suffix and is parsed as a plain int.
            if (AddressUtils.isNumeric(lastChar)) {
                return new FieldValue(getField().getId(), Integer.valueOf(FieldFormatter.Formatters.parseIntValue(text)));
            }
            // "12k" becomes "12000" and "3M" becomes "3000000", parsed as a long so millions fit.
            // The upper-case check also accepts "m".
            if (text.length()>1) {
                String number = text.substring(0, text.length() - 1);
                if (lastChar.toLowerCase().equals("k")) {
                    number += "000";
                } else if (lastChar.toUpperCase().equals("M")) {
                    number += "000000";
                }
                try {
                    return new FieldValue(getField().getId(),Long.valueOf(number));
                } catch (NumberFormatException e) {
                    setError("Invalid value");
                    showError();
                    return new FieldValue(getField().getId());
                }
            }
            // A lone suffix letter yields 0.
            return new FieldValue(getField().getId(), 0);
        }
    }

    @Override
    public void setValue(ListValue value) {
        // A null raw value leaves the text untouched.
        if (value.getRawValue()!=null && !value.getRawValue().equals(getValue())) {
            // Leaves the text alone while the edit field has focus, so incoming values do not
            // overwrite what is being typed.
            if (!getEditText().isFocused()) {
                Object number = value.getRawValue();
                // The raw value is unboxed with an int cast, so it must be an Integer here. Zero
                // clears the text instead of showing "0", and setTextKeepState keeps the cursor
                // state.
                if (number != null && (int)number != 0) {
                    String str = value.toString();
                    getEditText().setTextKeepState(str);
                } else if (getEditText().getText().length()!=0){
                    getEditText().setTextKeepState("");
                }
            }
        }
    }
}
