/*
 * Turns a prefix length typed in the field's radix into an int mask by setting that many bits, one
 * byte at a time.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.text.InputType;

import app.menu.FormField;
import app.menu.filter.Router;

public class SubnetMaskField extends EditTextField {

    public SubnetMaskField(Context context, FormField def, Router settings) {
        super(context, def, settings);
        int inputType = getEditText().getInputType();
        getEditText().setInputType(inputType | InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    public FieldValue getValue() {
        if (getText().isEmpty()) {
            return new FieldValue(getField().getId());
        }

        // Set the given number of bits, filling each byte from its highest bit
        int bits = Integer.valueOf(getText(), getField().getRadix());
        int mask = 0;
        // Example: 20 sets bits 7 to 0, then 15 to 8, then 23 to 20, giving 0x00F0FFFF. Counts
        // over 32 stop after four bytes, and zero or negative counts give 0.
        for (int i = 0; i < 4; i++) {
            if (bits <= 0)
                break;

            for (int j = 7; j >= 0; j--) {
                if (bits <= 0) break;

                mask |= (1 << (i*8+j));
                bits--;
            }
        }

        return new FieldValue(getField().getId(), mask);
    }
}
