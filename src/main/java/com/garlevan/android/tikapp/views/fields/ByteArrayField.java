/*
 * Edits a list of byte buffers as repeatable rows, one row per buffer, each row using a view built
 * from the first child spec. setValue fills the rows once from the list value's vector, and
 * getValue collects the rows' byte arrays back into a Vector.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import androidx.annotation.NonNull;

import R.ListValue;
import app.menu.FormField;
import app.menu.filter.Router;

import java.util.Vector;

public class ByteArrayField extends RepeatableFieldView
{
    public ByteArrayField(@NonNull Context context, FormField spec, Router viewContext)
    {
        super(context, spec, viewContext);
    }

    @Override
    public FieldValue getValue()
    {
        Vector<byte[]> temp=new Vector<>();
        for (int i = 0; i < getRows().size(); i++)
        {
            // Rows whose value object is null are left out, so the returned vector can be shorter
            // than the row count.
            if(getRows().get(i).getValue()==null)
                continue;
            temp.add((byte[]) getRows().get(i).getValue().value);
        }
        return new FieldValue(getField().getId(), temp);
    }

    @Override
    public void setValue(ListValue values)
    {
        // The buffers are read before the visibility checks because the empty check below needs
        // their count.
        Vector<byte[]> bufs=values.getVector();

        if (getField().isHide() || getField().isNonPublic())
        {
            setVisibility(GONE);
            return;
        }
        if (bufs.size() == 0 && getField().isHideOnEmpty())
        {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);
        // Rows are added only while the layout has no children, so repeated calls do not duplicate
        // them.
        if (getFieldsLayout().getChildCount() < 1)
        {
            for (byte[] v : bufs)
            {
                RepeatableRow r = createRow();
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
        return new RepeatableRow(getContext(),this,createFromField(getContext(), getField().getChildren().get(0), settings),getField().isReadOnlyAlias());
    }
}
