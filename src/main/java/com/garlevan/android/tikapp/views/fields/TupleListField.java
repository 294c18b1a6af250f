/*
 * Edits a flat int array as repeatable rows, in tuple mode when the first child spec is a TUPLE
 * and in pair mode otherwise. In tuple mode each row takes as many ints as the tuple has members,
 * one per member view. In pair mode each row takes a value, plus a second value stored under the
 * row's high id. setValue slices the array into rows once, and getValue flattens the rows back
 * with the same step.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import androidx.annotation.NonNull;

import app.codes.NovaValue;
import R.ListValue;
import app.menu.FormField;
import app.config.ConfigParser;
import app.menu.filter.Router;

import java.util.ArrayList;

public class TupleListField extends RepeatableFieldView
{
    /**
     * Set only in tuple mode, otherwise null, and read only while tupleMode is true.
     */
    private FormField tupleField;
    private boolean tupleMode;

    public TupleListField(@NonNull Context context, FormField spec, Router viewContext)
    {
        super(context, spec, viewContext);
        // The type check runs only when the spec has children, so a childless spec stays in pair
        // mode.
        if (!spec.getChildren().isEmpty() && spec.getChildren().get(0).getType2().equals(ConfigParser.FieldType.TUPLE))
        {
            tupleField = spec.getChildren().get(0);
            tupleMode = true;
        }
    }


    @Override
    public FieldValue getValue()
    {
        // The buffer holds one int per tuple member per row, or two ints per row in pair mode.
        int step = tupleMode ? tupleField.getChildren().size() : 2;
        int[] temp = new int[getRows().size() * step];
        int p = 0;
        for (int i = 0; i < getRows().size(); i++)
        {
            FieldValue fv = getRows().get(i).getValue();
            if (tupleMode)
                for (FieldValue fv2 : (ArrayList<FieldValue>) fv.list)
                    if (fv2.value != null)
                        temp[p++] = (int) fv2.value;
                    else
                        temp[p++] = -1;
            else
            {
                if (fv.value != null)
                {
                    temp[p++] = (int) fv.value;
                    // The second value of a pair is read under the field's id2 (its oid).
                    temp[p++] = (int) fv.valueFor(getField().getOid());
                }
                else
                {
                    // A row with no first value writes 0, 0 and skips reading the second value.
                    temp[p++] = 0;
                    temp[p++] = 0;
                }
            }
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

        if (getFieldsLayout().getChildCount() < 1)
        {
            int[] values2 = values.getIntArray();
            // each row consumes one tuple, or a value/second-value pair
            int step = 2;
            if (tupleMode)
                step = tupleField.getChildren().size();
            // Examples: with a three-member tuple, [1, 2, 3, 4, 5, 6] gives rows (1, 2, 3) and (4,
            // 5, 6); in pair mode, [10, 20, 30, 40] gives rows (10, 20) and (30, 40).
            for (int i = 0; i < values2.length; i += step)
            {
                RepeatableRow r = createRow();
                FormField rowField = r.getView().getField();
                // Each row spec gets U32Value(1) as its high id, and in pair mode the second value
                // is stored under that key.
                NovaValue.U32Value oid = new NovaValue.U32Value(1);
                rowField.withHighId(oid);
                ListValue values3 = new ListValue(rowField, values.getRegistry());
                if (tupleMode)
                {
                    int p = 0;
                    for (FormField fs : tupleField.getChildren())
                    {
                        // One child list value per tuple member, in the tuple spec's member order,
                        // filled from the slice that starts at i.
                        ListValue rr = new ListValue(fs);
                        values3.addChild(rr);
                        rr.setValue(values2[p++ + i]);

                    }
                }
                else
                {
                    values3.setValue(values2[i]);
                    values3.putValue(oid, values2[i + 1]);
                }
                r.setValue(values3);
                addView(r);
                addRow(r);
            }
        }
    }

    @Override
    public RepeatableRow createRow()
    {
        // Rows use a view built from the first child spec, which is the tuple itself in tuple
        // mode.
        return new RepeatableRow(getContext(), this, FieldView.createFromField(getContext(), getField().getChildren().get(0), settings), getField().isReadOnlyAlias());
    }
}
