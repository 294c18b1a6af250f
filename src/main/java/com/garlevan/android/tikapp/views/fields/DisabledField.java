/*
 * An edit-text field that stays disabled: every setEnabled call passes false to the parent,
 * whatever value is asked for.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import app.menu.FormField;
import app.menu.filter.Router;

public class DisabledField extends EditTextField {
	public DisabledField(Context context, FormField field, Router vc) {
		super(context, field, vc);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(false);
	}
}
