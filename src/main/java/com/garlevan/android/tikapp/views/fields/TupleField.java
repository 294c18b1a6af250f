/*
 * Edits an array of Message values as repeatable rows, each row a view for the field's first
 * child. A one-field ConfigGroup built from that child gives each row its list value and resolves
 * each incoming Message into one. getValue turns every row back into a Message, taking address
 * rows as they are and collecting field values from the others.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import app.menu.ConfigGroup;
import app.menu.FormField;
import app.menu.message.Message;
import R.ConfigSession;
import R.ListValue;
import app.config.ConfigParser;
import app.menu.filter.Router;

import java.util.ArrayList;

public class TupleField extends RepeatableFieldView {
	/**
	 * These initializers run after the superclass constructor and before the constructor body
	 * below.
	 */
	FormField		subField = (FormField) getField().getChildren().get(0);
	ConfigGroup		subSpec;

	public TupleField(Context context, FormField field, Router vc) {
		super(context, field, vc);
		subSpec = new ConfigGroup();
		subSpec.addField(subField);
	}

	private Message toRowValue(RepeatableRow row) {
		Message value = new Message();
		FieldView v = row.getView();

		// An address child already yields a Message as its value, so that Message is returned
		// directly and the new one is not used.
		if (subField.getType2() == ConfigParser.FieldType.ADDRESS) {
			// Simple address
			return (Message) v.getValue().value;
		}
		else {
			if (v.getField().getType2().equals(ConfigParser.FieldType.TUPLE)) {
				value.addFields(collectTupleValues(v));
				return value;
			}

			ListValue values = v.getListValue();
			value.addFields(values.collectFields());
		}

		return value;
	}

	public ArrayList collectTupleValues(FieldView r) {
		TupleFieldView tuple = (TupleFieldView)r;
		ArrayList res = new ArrayList();
		for (FieldView f : tuple.getTupleViews()) {
			ListValue rec = f.getListValue();
			// A UNION entry contributes only after something was detected, and then its values
			// come from a view built for the detected case; other entries are skipped when their
			// definition is a read-only alias.
			if (f.getField().getType2().equals(ConfigParser.FieldType.UNION)) {
				DnsResolverField ua = (DnsResolverField) f;
				if (ua.getDetected() != null) {
					rec = ua.createDetectedView().getListValue();
					res.addAll(rec.collectValues());
				}
			}
			else {
				if (!rec.getDef().isReadOnlyAlias())
					res.addAll(rec.collectValues());
			}
		}

		return res;
	}

	@Override
	public FieldValue getValue() { // pack values for subrows
		ArrayList<RepeatableRow> rows = getRows();
		Message[] value = new Message[rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			value[i] = toRowValue(rows.get(i));
		}

		FieldValue v = new FieldValue(getField().getId(), value);
		return v;
	}

	@Override
	public void setValue(ListValue value) { // convert from array to subviews
		Message[] values = (Message[]) value.getRawValue();

		if (getField().isHide() || getField().isNonPublic() || ((values == null || values.length == 0) && getField().isHideOnEmpty())) {
			setVisibility(GONE);
			return;
		}
		// Show everything

		setVisibility(VISIBLE);

		// With no values, or when rows already exist, one more empty row is added instead of
		// filling rows from values.
		if (values == null || getFieldsLayout().getChildCount() >= 1) {
			RepeatableRow row = createRow();
			addView(row);
			addRow(row);
			return;
		}
		else {
			for (Message v : values) {
				ListValue f = null;
				if (subField.getType2() == ConfigParser.FieldType.ADDRESS) {
					f = new ListValue(subField, null, null);
					f.setValue(v);
				}
				else {
					// subField is the only field in subSpec, so item 0 of the resolved session is
					// that field's value.
					ConfigSession session = ConfigSession.fromResolved(v, subSpec, false);
					f = (ListValue) session.getItems().get(0);
				}

				RepeatableRow r = createRow();
				r.setValue(f);

				addView(r);
				addRow(r);
			}
		}
	}

	@Override
	public RepeatableRow createRow() {
		FieldView f = FieldView.createFromField(getContext(), subField, settings);
		RepeatableRow row = new RepeatableRow(getContext(), this, f, getField().isReadOnlyAlias());
		// A fresh session over subSpec gives the new row its own blank list value.
		ConfigSession cc = ConfigSession.create(subSpec);
		row.setListValue((ListValue) cc.getItems().get(0));
		return row;
	}
}
