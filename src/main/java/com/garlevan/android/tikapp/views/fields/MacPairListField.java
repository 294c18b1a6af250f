/*
 * Shows a list of MAC address and mask pairs as repeatable MacPrefixField rows. setValue reads the
 * address vector and the mask vector stored under the field's mask id, pairing them by index.
 * getValue splits the rows back into the two vectors and puts the masks in extras under that mask
 * id.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import app.codes.NovaValue;
import app.menu.FormField;
import R.ListValue;
import app.menu.filter.Router;

import java.util.Vector;

public class MacPairListField extends RepeatableFieldView {
	public MacPairListField(Context context, FormField field, Router vc) {
		super(context, field, vc);
	}

	@Override
	public FieldValue getValue() {
		FieldValue fv = new FieldValue(getField().getId());

		Vector addr = new Vector();
		Vector mask = new Vector();

		for (int i = 0; i < getRows().size(); i++) {
			FieldValue f = getRows().get(i).getValue();

			NovaValue maskId = NovaValue.invalidValue();
			byte ln[] = (byte[]) f.value;
			byte mm[] = (byte[]) f.valueFor(maskId);

			// A row lacking an address or mask contributes six zero bytes, so both vectors keep
			// the same length as the row list.
			if (ln != null)
				addr.add(ln);
			else
				addr.add(new byte[]{0,0,0,0,0,0});

			if (mm != null)
				mask.add(mm);
			else
				mask.add(new byte[]{0,0,0,0,0,0});
		}
		fv.value = addr;

		fv.extras.put(getField().getMaskId(), mask);
		NovaValue optId = getField().getOptId();

		// When the field has an opt id, it records whether at least one pair was entered.
		if (!optId.isInvalid()) {
			fv.extras.put(optId, !addr.isEmpty());
		}
		return fv;
	}

	@Override
	public void setValue(ListValue value) {
		if (getField().isHide() || getField().isNonPublic() || (value.getVector().size() == 0 && getField().isHideOnEmpty())) {
			setVisibility(GONE);
			return;
		}
		// Show everything

		setVisibility(VISIBLE);

		if (getFieldsLayout().getChildCount() >= 1) return;

		{
			NovaValue maskId = getField().getMaskId();

			Vector vector = value.getVector();
			// The mask vector must hold at least as many entries as the address vector, since both
			// are read at index i.
			Vector masks = value.getVector(maskId);

			for (int i=0; i < vector.size(); i++) {
				RepeatableRow r = createRow();
				FormField fs = new FormField();
				fs.setType(r.getView().getField().getType2());
				fs.withMaskId(getField().getMaskId());

				ListValue f = new ListValue(fs,value.getRegistry());
				byte[] addr = (byte[]) vector.get(i);
				byte[] mask = (byte[]) masks.get(i);

				f.setValue(addr);
				f.putRaw(maskId, mask);

				r.setValue(f);
				addView(r);
				addRow(r);
			}
		}
	}

	@Override
	public RepeatableRow createRow() {
		FormField f = (FormField) getField().getChildren().get(0);
		return new RepeatableRow(getContext(), this, new MacPrefixField(getContext(), f, settings), getField().isReadOnlyAlias());
	}
}
