/*
 * Edits a plain IPv4 address and returns it as an int. Empty text and, for zero-invalid fields, a
 * zero address are both turned into either 0 or no value.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.text.InputType;

import androidx.annotation.NonNull;

import app.menu.FormField;
import app.menu.filter.Router;
import app.network.AddressUtils;

public class IpAddressField extends EditTextField {

    public IpAddressField(Context context, FormField def, Router router) {
        super(context, def, router);
        getEditText().setInputType(getEditText().getInputType()| InputType.TYPE_CLASS_TEXT);
        getEditText().setText("");
    }

    @Override
    public String getRegexp() {
        // Four dotted octets, each limited to 0 to 255.
        return "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
    }

    @NonNull
    @Override
    public FieldValue getValue() {
        // An empty optional field yields 0; an empty required one yields no value at all.
        if (getText().isEmpty()) {
            if (getField().isOpt()) {
                return new FieldValue(getField().getId(), 0);
            }
            return new FieldValue(getField().getId());
        }

        int addr = AddressUtils.parseIpv4Address(getText());
        // For fields where zero is invalid, a parsed address of 0 is reported as no value rather
        // than 0.
        if (getField().isZeroInvalid() && addr==0) {
            return new FieldValue(getField().getId());
        } else {
            return new FieldValue(getField().getId(), addr);
        }
    }
}
