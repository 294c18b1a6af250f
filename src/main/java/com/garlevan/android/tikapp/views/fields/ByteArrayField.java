package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import androidx.annotation.NonNull;

import data.RecordValues;
import model.FieldSpec;
import ui.ViewContext;

import java.util.Vector;

/**
 * Repeatable list of byte-array rows, read from and written to a Vector.
 */
public class ByteArrayField extends RepeatableFieldView
{
    public ByteArrayField(@NonNull Context context, FieldSpec spec, ViewContext viewContext)
    {
        super(context, spec, viewContext);
    }

    @Override
    public FieldValue getValue()
    {
        Vector<byte[]> temp=new Vector<>();
        for (int i = 0; i < getRows().size(); i++)
        {
            // Rows whose getValue returns null are skipped, so the output may be shorter than the
            // row count. A row with a null payload still adds a null entry.
            if(getRows().get(i).getValue()==null)
                continue;
            temp.add((byte[]) getRows().get(i).getValue().value);
        }
        return new FieldValue(getField().getId(), temp);
    }

    @Override
    public void setValue(RecordValues values)
    {
        // The vector is read before the visibility checks and is also used for the hide-on-empty
        // test.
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
        // Rows are built only while the layout is empty, so later calls do not replace them.
        if (getFieldsLayout().getChildCount() < 1)
        {
            for (byte[] v : bufs)
            {
                RepeatableRow r = createRow();
                RecordValues values2 = new RecordValues(r.getView().getField(), values.getRegistry());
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
        return new RepeatableRow(getContext(),this,createFromField(getContext(), getField().getChildren().get(0), viewContext),getField().isReadOnlyAlias());
    }
}
