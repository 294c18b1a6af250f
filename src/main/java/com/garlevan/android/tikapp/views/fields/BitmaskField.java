/*
 * Shows an integer bitmask as a list of checkable rows, one per bit, and turns the rows back into
 * two masks. setValue reads the base value and a second mask stored under the field's mask id, and
 * builds rows only for bits set in either. Each row holds its bit number and a checked flag.
 * getValue rebuilds both masks from the rows: unchecked bits go into the main value and checked
 * bits into the extra under the mask id.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import app.codes.NovaValue;
import R.ListValue;
import app.menu.FormField;
import app.menu.filter.Router;

public class BitmaskField extends RepeatableFieldView
{
    public BitmaskField(@NonNull Context context, FormField spec, Router viewContext)
    {
        super(context, spec, viewContext);
    }

    @Override
    public FieldValue getValue()
    {
        // Example: rows for bits 0 and 3 with only bit 0 checked give on = 1 and off = 8, so
        // fv.value is 8 and the mask extra is 1.
        FieldValue fv = new FieldValue(getField().getId());
        int off = 0;
        int on = 0;
        for (int i = 0; i < getRows().size(); i++)
        {
            RepeatableRow row = getRows().get(i);
            int v1 = (int) row.getValue().value;
            FieldValue v2 = row.getValue();
            FormField fspec = row.getView().getField();
            if ((Boolean) v2.extras.get(fspec.getMaskId()))
            {
                on |= 1 << v1;
            }
            else
                off |= 1 << v1;


        }
        fv.value = off;
        fv.extras.put(getField().getMaskId(), on);

        return fv;
    }

    @Override
    public void setValue(ListValue values)
    {
        if (getField().isHide() || getField().isNonPublic())
        {
            setVisibility(GONE);
            return;
        }
        if (values.getIntArray().length == 0 && getField().isHideOnEmpty())
        {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);
        int max = values.getInt();
        int mask = values.getInt(getField().getMaskId());

        // Rows are created only while the layout is empty, so a later setValue on a filled view
        // changes visibility but not the rows.
        if (getFieldsLayout().getChildCount() < 1)
        {
            SparseArray intValues = getField().getChildren().get(0).getValueNode().buildValues(getField());
            // The loop index, not the SparseArray key, is the bit number, so bits at or above the
            // value set's size never get a row; for example max = 5 and mask = 4 give rows for
            // bits 0 and 2.
            for (int i = 0; i < intValues.size(); i++)
            {
                // only bits present in either the value or the mask get a row
                if ((max & (1 << i)) == 0 && ((mask & (1 << i)) == 0))
                    continue;
                RepeatableRow r = createRow();


                FormField rowField=r.getView().getField();
                // The checked state is stored on the row spec under BoolValue(1).
                NovaValue.BoolValue oid = new NovaValue.BoolValue(1);
                rowField.withOptId(oid);
                ListValue values2 = new ListValue(r.getView().getField(), values.getRegistry());
                values2.setValue(i);
                // A row starts checked when its bit is set in the mask; bits set only in the base
                // value start unchecked, so bit 2 above is checked and bit 0 is not.
                values2.putValue(oid, (mask & (1 << i)) != 0);
                r.setValue(values2);
                addView(r);
                addRow(r);

            }
        }
    }

    @Override
    public RepeatableRow createRow()
    {
        CheckableFieldView textField = new CheckableFieldView(getContext(), getField().getChildren().get(0), settings);
        return new RepeatableRow(getContext(), this, textField, getField().isReadOnlyAlias());
    }
}
