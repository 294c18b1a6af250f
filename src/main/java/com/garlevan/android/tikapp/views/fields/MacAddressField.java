/*
 * An edit-text field for a single MAC address, checked against six hex pairs separated by ':' or
 * '-', and parsed into six bytes.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import app.menu.FormField;
import app.network.AddressUtils;
import R.ListValue;
import app.menu.filter.Router;

public class MacAddressField extends EditTextField {
	public MacAddressField(Context context, FormField field, Router vc) {
		super(context, field, vc);
	}

	@Override
	public String getRegexp() {
		return "([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})";
	}

	@Override
	public FieldValue getValue() {
		// Empty text gives an all-zero address for optional fields and a value-less FieldValue
		// otherwise.
		if (getText().isEmpty()) {
			if (getField().isOpt())
				return new FieldValue(getField().getId(), new byte[]{0,0,0,0,0,0});
			else
				return new FieldValue(getField().getId());
		}
		byte ln[] = AddressUtils.parseMac(getText());
		FieldValue v = new FieldValue(getField().getId(), ln);
		return v;
	}

	@Override
	public void setValue(ListValue value) {
		if (value.getRawValue() instanceof Integer) { // An integer 0..255 fills all six bytes
			int i = value.getIntValue2();
			// For example, 255 becomes six 0xFF bytes; values outside 0..255 reach the parent
			// unchanged.
			if (i >= 0 && i <= 0xff) {
				byte b = (byte) i;
				value.setValue(new byte[]{b,b,b,b,b,b});
			}
		}
		super.setValue(value);
	}
}
