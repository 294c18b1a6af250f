/*
 * A field view that takes no input: hideLabel and setEnabled do nothing, setValue discards its
 * value, and getValue returns only the field id.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import app.menu.FormField;
import R.ListValue;
import app.menu.filter.Router;

public class ReadOnlyField extends FieldView {
	public ReadOnlyField(Context context, FormField field, Router vc) {
		super(context, field, vc);
	}

	@Override
	public void hideLabel() {

	}

	@Override
	public void setEnabled(boolean enabled) {
	}

	@Override
	public FieldValue getValue() {
		return new FieldValue(getField().getId());
	}

	@Override
	public void setValue(ListValue value) {

	}
}
