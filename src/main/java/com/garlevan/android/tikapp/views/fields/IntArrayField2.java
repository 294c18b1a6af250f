/*
 * Shows an int array as repeatable rows, one per element, each edited by a view built from the
 * first child spec. setValue fills the rows once, and getValue reads them back in row order.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import androidx.annotation.NonNull;

import R.ListValue;
import app.menu.FormField;
import app.menu.filter.Router;

public class IntArrayField2 extends RepeatableFieldView
{
    public IntArrayField2(@NonNull Context context, FormField spec, Router viewContext)
    {
        super(context, spec, viewContext);
    }


    @Override
    public FieldValue getValue()
    {
        int[] temp = new int[getRows().size()];
        for (int i = 0; i < getRows().size(); i++)
        {
            // A row without a value contributes 0, so the result keeps one entry per row and
            // positions line up with the rows.
            if(getRows().get(i).getValue().value==null)
            {
                temp[i]=0;
                continue;
            }
            temp[i] = (Integer) getRows().get(i).getValue().value;
        }
        return new FieldValue(getField().getId(), temp);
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

        // Rows are built only into an empty layout; a later call with different data leaves the
        // existing rows in place.
        if (getFieldsLayout().getChildCount() < 1)
        {
            int[] ids = values.getIntArray();
            for (int v : ids)
            {
                RepeatableRow r = createRow();
                // Each row gets its own list value on the row's field spec, sharing the parent's
                // registry.
                ListValue values2 = new ListValue(r.getView().getField(), values.getRegistry());
                values2.setValue(v);
                r.setValue(values2);
                addView(r);
                addRow(r);
            }
        }
    }

    @Override
    public RepeatableRow createRow()
    {
        return new RepeatableRow(getContext(), this, createFromField(getContext(), getField().getChildren().get(0), settings), getField().isReadOnlyAlias());
    }
}
