package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import menu.FieldSpec;
import ui.ViewContext;

public class DisabledField extends EditTextField {
	public DisabledField(Context context, FieldSpec field, ViewContext vc) {
		super(context, field, vc);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Ignores the requested state, so this field always stays disabled.
		super.setEnabled(false);
	}
}
