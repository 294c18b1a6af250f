/*
 * Shows a list of byte arrays as repeatable rows built from the field's first child definition.
 * setValue fills the rows once from the list value's vector, and getValue gathers the rows' byte
 * arrays back into a vector.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import app.menu.FormField;
import R.ListValue;
import app.menu.filter.Router;

import java.util.Vector;

public class ByteArrayListField extends RepeatableFieldView {
	public ByteArrayListField(Context context, FormField field, Router vc) {
		super(context, field, vc);
	}

	@Override
	public FieldValue getValue() {
		Vector v = new Vector<>();
		for (int i = 0; i < getRows().size(); i++) {
			// Rows with no value are skipped, so the returned vector can be shorter than the row
			// count.
			if (getRows().get(i).getValue() != null)
				v.add((byte[]) getRows().get(i).getValue().value);
		}
		FieldValue f = new FieldValue(getField().getId(), v);
		return f;
	}

	@Override
	public void setValue(ListValue value) {
		if (getField().isHide() || getField().isNonPublic() || (value.getVector().size() == 0 && getField().isHideOnEmpty())) {
			setVisibility(GONE);
			return;
		}
		// Show everything

		setVisibility(VISIBLE);

		// Rows already exist, so a later setValue leaves them as they are rather than adding
		// duplicates.
		if (getFieldsLayout().getChildCount() >= 1) return;

		{
			Vector<byte[]> vector = value.getVector();
			for (byte[] v : vector) {
				RepeatableRow r = createRow();

				ListValue f = new ListValue(r.getView().getField(),value.getRegistry());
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
