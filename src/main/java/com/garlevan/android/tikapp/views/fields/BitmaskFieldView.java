/*
 * Edits an integer bitmask as a list of rows, each row naming one bit position through the field's
 * single child definition. setValue expands the mask into one row per listed choice whose bit is
 * set, and getValue folds the rows back into an int by OR-ing their bits.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.util.SparseArray;

import app.menu.FormField;
import R.ListValue;
import app.menu.filter.Router;

public class BitmaskFieldView extends RepeatableFieldView {

    public BitmaskFieldView(Context context, FormField def, Router settings) {
        super(context, def, settings);
    }

    @Override
    public FieldValue getValue() {
        int val = 0;
        for (int i = 0; i < getRows().size(); i++) {
            if (getRows().get(i).getValue().value == null) {
                continue;
            }
            // Example: rows holding 0 and 3 give 1 | 8 = 9, and two rows with the same bit add it
            // once. Java uses only the low five bits of the shift count, so a bit of 32 wraps to
            // bit 0.
            int bit = (int)getRows().get(i).getValue().value;
            val |= (1 << bit);
        }

        return new FieldValue(getField().getId(), val);
    }

    @Override
    public void setValue(ListValue rVal) {
        // Hidden or non-public fields are collapsed and the incoming value is ignored.
        if (getField().isHide() || getField().isNonPublic()) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);
        // Rows are built only when rVal is non-null and the fields layout has no children yet.
        if (rVal != null && getFieldsLayout().getChildCount() < 1) {
            int val = rVal.getIntValue2();
            FormField f = getField().getChildren().get(0);

            // One row per choice whose bit is set
            SparseArray<?> choices = f.getValueNode().buildValues(this.getField());
            for (int i = 0; i < choices.size(); i++) {
                int mask = choices.keyAt(i);
                // Only keys present in choices are tested, so a set bit with no matching choice
                // produces no row. Example: val 5 with keys 0, 1, 2 yields rows for 0 and 2.
                if ((val & (1<<mask)) == 0) {
                    continue;
                }
                ListValue rv = new ListValue(f);
                rv.setValue(mask);
                RepeatableRow rowView = createRow();
                rowView.setValue(rv);
                addView(rowView);
                addRow(rowView);
            }
        }
    }

    @Override
    public RepeatableRow createRow() {
        FieldView f = FieldView.createFromField(getContext(), getField().getChildren().get(0), settings);
        return new RepeatableRow(getContext(), this, f, getField().isReadOnlyAlias());
    }
}
