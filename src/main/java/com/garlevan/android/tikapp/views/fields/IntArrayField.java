/*
 * Shows an int array as repeatable rows built from the field's first child definition. setValue
 * creates one row per element, once, and getValue packs the rows back into an int array of the
 * same length.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import app.menu.FormField;
import R.ListValue;
import app.menu.filter.Router;

public class IntArrayField extends RepeatableFieldView {
	public IntArrayField(Context context, FormField field, Router vc) {
		super(context, field, vc);
	}

	@Override
	public FieldValue getValue() { // pack values for subrows
		int l[] = new int[getRows().size()];
		for (int i = 0; i < getRows().size(); i++) {
			Object v = getRows().get(i).getValue().value;
			// A row whose value is not an Integer leaves 0 in its slot, so rows holding 5, null
			// and 7 give {5, 0, 7}.
			if (v instanceof Integer)
				l[i] = (Integer) v;
		}
		FieldValue v = new FieldValue(getField().getId(), l);
		return v;
	}

	@Override
	public void setValue(ListValue value) { // convert from array to subviews
		if (getField().isHide() || getField().isNonPublic() || (value.getIntArray().length == 0 && getField().isHideOnEmpty())) {
			setVisibility(GONE);
			return;
		}
		// Show everything

		setVisibility(VISIBLE);
		// If rows already exist the call stops here, so setting a value twice does not duplicate
		// rows.
		if (getFieldsLayout().getChildCount() >= 1) return;

		{
			int table[] = value.getIntArray();
			for (int v : table) {
				RepeatableRow r = createRow();

				ListValue f = new ListValue(r.getView().getField(), value.getRegistry());
				f.setValue(v);

				r.setValue(f);
				addView(r);
				addRow(r);
			}
		}
	}

	@Override
	public RepeatableRow createRow() {
		FormField f = (FormField) getField().getChildren().get(0);
		return new RepeatableRow(getContext(), this, FieldView.createFromField(getContext(), f, settings), getField().isReadOnlyAlias());
	}
}
