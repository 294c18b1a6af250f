/*
 * Parses and validates IPv4 network text in three forms: a bare address, an address with a dotted
 * mask or a prefix length, and, for range fields, a from-to pair. getValue puts the address or
 * range start in the FieldValue and the mask or range end in its extras under the field's mask id,
 * returning an empty value whenever the text cannot be parsed. validate builds on getValue and
 * also rejects addresses with host bits set, unless the field allows them or is optional and
 * empty.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.text.InputType;

import app.menu.FormField;
import app.network.AddressUtils;
import app.menu.filter.Router;

public class NetworkField extends EditTextField {

    public NetworkField(Context context, FormField def, Router settings) {
        super(context, def, settings);
        int inputType = getEditText().getInputType();
        getEditText().setInputType(inputType | InputType.TYPE_CLASS_TEXT);
    }

    @Override
    public String validate(String val) {
        boolean empty = getField().isOpt() && getText().isEmpty();
        boolean parsed = getValue().value != null;
        boolean valid = parsed;

        // Unless host bits are allowed, the address must not have bits outside the prefix
        if (!(getField().isHostNonZero() || empty)) {
            // Only the first slash splits; a missing or non-numeric prefix leaves netmask at 32,
            // which accepts any parsed address.
            String[] split = getText().split("/", 2);

            valid = false;
            if (AddressUtils.isIpv4Address(split[0])) {
                int addr = AddressUtils.parseIpv4Address(split[0]);
                int netmask = 32;
                if (split.length > 1 && AddressUtils.isDigits(split[1])) {
                    netmask = Integer.valueOf(split[1]);
                }

                if (netmask <= 32 && netmask >= 0) {
                    int intMask = AddressUtils.prefixToNetmask(netmask);
                    int inverted = ~intMask;
                    valid = parsed && (inverted & addr) == 0;
                }
            }
        }

        if (!(empty || valid)) {
            return "network address expected!";
        }
        return "";
    }

    @Override
    public String getRegexp() {
        // Matches either an address with an optional one or two digit prefix, or two addresses
        // joined by a hyphen.
        return "((([01]?\\d\\d?|2[0-4]\\d|25[0-5]).){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])(\\/\\d{1,2})?)|((([01]?\\d\\d?|2[0-4]\\d|25[0-5]).){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])-(([01]?\\d\\d?|2[0-4]\\d|25[0-5]).){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5]))";
    }

    @Override
    public FieldValue getValue() {
        if (getField().isRange()) {
            // Only text with exactly one hyphen is read as a range, the start going in value and
            // the end in extras; any other split falls through to the address and mask parsing
            // below.
            String[] range = getText().split("-");
            if (range.length == 2) {
                if (AddressUtils.isIpv4Address(range[0]) && AddressUtils.isIpv4Address(range[1])) {
                    int from = AddressUtils.parseIpv4Address(range[0]);
                    int to = AddressUtils.parseIpv4Address(range[1]);
                    FieldValue value = new FieldValue(getField().getId(), from);
                    value.extras.put(getField().getMaskId(), to);
                    return value;
                }
                return new FieldValue(getField().getId());
            }
        }

        String[] parts = getText().split("/");
        if (!AddressUtils.isIpv4Address(parts[0])) {
            return new FieldValue(getField().getId());
        }

        int addr = AddressUtils.parseIpv4Address(parts[0]);
        int prefixLen = 32;
        int netmask = 0;

        // The part after the slash is read as a dotted mask if it is an address, otherwise as a
        // prefix length of at most 32; anything else gives an empty value. With no slash the mask
        // is all ones.
        if (parts.length == 2) {
            netmask = AddressUtils.parseIpv4Address(parts[1]);
            if (!AddressUtils.isIpv4Address(parts[1])) {
                if (!AddressUtils.isDigits(parts[1])) {
                    return new FieldValue(getField().getId());
                }
                prefixLen = Integer.valueOf(parts[1]);
                if (prefixLen > 32) {
                    return new FieldValue(getField().getId());
                }

                netmask = AddressUtils.prefixToNetmask(prefixLen);
                if (getField().isRange()) {
                    if ((addr & ~netmask) != 0) {
                        return new FieldValue(getField().getId());
                    }
                }
            }
        } else {
            netmask = 0xFFFFFFFF;
        }


        if (getField().isRange()) {
            // Range mode: the network start as value, its last address under the mask id
            FieldValue value = new FieldValue(getField().getId(), addr & netmask);
            value.extras.put(getField().getMaskId(), (~netmask) | addr);
            return value;
        } else {
            FieldValue value = new FieldValue(getField().getId(), addr);
            value.extras.put(getField().getMaskId(), netmask);
            return value;

        }
    }
}
