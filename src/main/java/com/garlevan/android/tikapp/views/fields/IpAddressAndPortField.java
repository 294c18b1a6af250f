/*
 * Edits an IPv4 address with a port, written as "a.b.c.d:port". The address becomes the main value
 * and the port is stored as an extra under the field's port id.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.text.InputType;

import androidx.annotation.NonNull;

import app.menu.FormField;
import app.menu.filter.Router;
import app.network.AddressUtils;

public class IpAddressAndPortField extends EditTextField {
    public IpAddressAndPortField(Context context, FormField def, Router settings) {
        super(context, def, settings);
        getEditText().setInputType(getEditText().getInputType()|InputType.TYPE_CLASS_TEXT);
    }

    @Override
    public String getRegexp() {
        // Four dotted octets, each 0 to 255, then a colon and a port of one to five digits.
        return "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5]):\\d{1,5}";
    }

    @NonNull
    @Override
    public FieldValue getValue() {
        FieldValue v = new FieldValue(getField().getId());
        // Empty text leaves the value null.
        if (!getText().isEmpty()) {
            String[] words = getText().split(":");
            v.value = AddressUtils.parseIpv4Address(words[0]);
            // The port is only stored when the text holds exactly one colon.
            if (words.length==2) {
                v.extras.put(getField().getPortId(), Integer.valueOf(words[1]));
            }
        }
        return v;
    }
}
