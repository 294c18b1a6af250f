/*
 * Shows a long array as repeatable rows, each a MaxLenNumberField built on this field's own
 * definition rather than on a child. setValue creates one row per element, once, and getValue
 * casts each row's value back to long in row order.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import app.menu.FormField;
import R.ListValue;
import app.menu.filter.Router;

public class LongArrayField extends RepeatableFieldView {
	public LongArrayField(Context context, FormField field, Router vc) {
		super(context, field, vc);
	}

	@Override
	public FieldValue getValue() {
		long l[] = new long[getRows().size()];
		for (int i = 0; i < getRows().size(); i++) {
			l[i] = (Long) getRows().get(i).getValue().value;
		}
		FieldValue v = new FieldValue(getField().getId(), l);
		return v;
	}

	@Override
	public void setValue(ListValue value) {
		if (getField().isHide() || getField().isNonPublic() || (value.getLongArray().length == 0 && getField().isHideOnEmpty())) {
			setVisibility(GONE);
			return;
		}
		// Show everything

		setVisibility(VISIBLE);

		// Existing rows mean the list was already filled, so nothing more is added.
		if (getFieldsLayout().getChildCount() >= 1) return;

		{
			long vvv[] = value.getLongArray();
			for (long v : vvv) {
				RepeatableRow r = createRow();

				// The row's value is built on the parent's definition, matching the definition
				// that createRow gives the row view.
				ListValue f = new ListValue(value.getDef(), value.getRegistry());
				f.setValue(v);

				r.setValue(f);
				addView(r);
				addRow(r);
			}
		}
	}

	@Override
	public RepeatableRow createRow() {
		return new RepeatableRow(getContext(), this, new MaxLenNumberField(getContext(), getField(), settings), getField().isReadOnlyAlias());
	}
}
