package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import androidx.annotation.NonNull;
import app.menu.FormField;
import app.menu.filter.Router;
import app.network.AddressUtils;

/**
 * One IPv6 address, sent as its 16 bytes. A field that allows IPv4 also takes a dotted quad at the
 * end, as in "::ffff:192.168.1.2".
 */
public class Ip6AddressField extends EditTextField {

    public Ip6AddressField(Context context, FormField def, Router router) {
        super(context, def, router);
    }

    @Override
    public String validate(String str) {
        if (str.isEmpty() || AddressUtils.parseIpv6Address(str, getField().isAllowIpv4()).length == 16) {
            return "";
        }
        return "IPv6 address expected!";
    }

    @NonNull
    @Override
    public FieldValue getValue() {
        // Empty input is an empty address for optional fields, and an unset, key-only value
        // otherwise; so is text that is no address.
        if (getText().isEmpty()) {
            if (getField().isOpt()) {
                return new FieldValue(getField().getId(), new byte[0]);
            }
            return new FieldValue(getField().getId());
        }
        byte[] addr = AddressUtils.parseIpv6Address(getText(), getField().isAllowIpv4());
        if (addr.length != 16) {
            return new FieldValue(getField().getId());
        }
        return new FieldValue(getField().getId(), addr);
    }
}
