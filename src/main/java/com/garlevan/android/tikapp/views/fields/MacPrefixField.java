/*
 * An edit-text field for a MAC address with an optional "/mask". The address becomes the value,
 * and the mask goes into extras under the field's mask id.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import app.menu.FormField;
import app.network.AddressUtils;
import R.ListValue;
import app.menu.filter.Router;

import java.util.Arrays;

public class MacPrefixField extends EditTextField {
	public MacPrefixField(Context context, FormField field, Router vc) {
		super(context, field, vc);
	}

	@Override
	public String getRegexp() {
		return "([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})(\\/([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2}))?";
	}

	@Override
	public FieldValue getValue() {
		if (getText().isEmpty()) {
			if (getField().isOpt()) {
				FieldValue fv = new FieldValue(getField().getId(), new byte[]{0,0,0,0,0,0});
				fv.extras.put(getField().getMaskId(),  new byte[]{0,0,0,0,0,0});
				return fv;
			}
			else
				return new FieldValue(getField().getId());
		}

		// With "00:11:22:33:44:55/FF:FF:FF:00:00:00" the part after the slash is parsed as the
		// mask and returned at once.
		String[] mac = getText().split("/");
		byte ln[] = AddressUtils.parseMac(mac[0]);
		FieldValue fv = new FieldValue(getField().getId(), ln);
		if (mac.length > 1) {
			fv.extras.put(getField().getMaskId(), AddressUtils.parseMac(mac[1]));
			return fv;
		}

		// Without a mask, an all-zero address uses itself as an all-zero mask, and any other
		// address gets a full FF:FF:FF:FF:FF:FF mask.
		if (Arrays.equals(ln, new byte[] {0,0,0,0,0,0}))
			fv.extras.put(getField().getMaskId(), fv.value);
		else
			fv.extras.put(getField().getMaskId(),  new byte[]{-1,-1,-1,-1,-1,-1});
		return fv;
	}

	@Override
	public void setValue(ListValue value) {
		if (value.getRawValue() instanceof Integer) { // An integer 0..255 fills all six bytes
			int i = value.getIntValue2();
			if (i >= 0 && i <= 0xff) {
				byte b = (byte) i;
				value.setValue(new byte[]{b,b,b,b,b,b});
			}
		}
		super.setValue(value);
	}
}
