package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import androidx.annotation.NonNull;
import app.menu.FormField;
import app.menu.filter.Router;
import app.network.AddressUtils;

/**
 * An IPv6 prefix such as "2001:db8::/64": the address goes under the field's id as 16 bytes and
 * the length under its mask id. Without "/len" the length is 128, a single address.
 */
public class Network6Field extends EditTextField {

    public Network6Field(Context context, FormField def, Router router) {
        super(context, def, router);
    }

    @Override
    public String getRegexp() {
        return "[0-9A-Fa-f:.]+(/\\d{1,3})?";
    }

    @Override
    public String validate(String str) {
        if (getValue().value == null && !(str.isEmpty() && getField().isOpt())) {
            return "IPv6 prefix expected!";
        }
        return "";
    }

    @NonNull
    @Override
    public FieldValue getValue() {
        if (getText().isEmpty()) {
            return new FieldValue(getField().getId());
        }
        String[] parts = getText().split("/", 2);
        byte[] addr = AddressUtils.parseIpv6Address(parts[0], getField().isAllowIpv4());
        int length = 128;
        if (parts.length > 1) {
            length = AddressUtils.isDigits(parts[1]) ? Integer.parseInt(parts[1]) : -1;
        }
        if (addr.length != 16 || length < 0 || length > 128) {
            return new FieldValue(getField().getId());
        }
        FieldValue fv = new FieldValue(getField().getId(), addr);
        fv.extras.put(getField().getMaskId(), length);
        return fv;
    }
}
