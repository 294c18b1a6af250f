/*
 * Edits two lists of integers as one list of checkable rows. Ids in the main int array become
 * unchecked rows, and ids stored under the field's oid become checked rows. setValue builds the
 * unchecked rows first and then the checked ones, once per empty layout. getValue splits the rows
 * again by their checked flag, returning unchecked ids as the value and checked ids as an extra
 * under the oid, so toggling a row moves its id between the two arrays.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import androidx.annotation.NonNull;

import app.codes.NovaValue;
import R.ListValue;
import app.menu.FormField;
import app.menu.filter.Router;

import java.util.LinkedList;
import java.util.List;

public class FlagSetField extends RepeatableFieldView
{


    public FlagSetField(@NonNull Context context, FormField spec, Router viewContext)
    {
        super(context, spec, viewContext);
    }

    @Override
    public FieldValue getValue()
    {
        List<Integer> active = new LinkedList<>();
        List<Integer> inactive = new LinkedList<>();
        for (int i = 0; i < getRows().size(); i++)
        {
            RepeatableRow row = getRows().get(i);
            FieldValue r2 = row.getValue();
            Integer c = (Integer) r2.value;
            // The checked flag is read from the row value under the row spec's oid.
            boolean status = (boolean) r2.valueFor(row.getView().getField().getOid());
            if (status)
                active.add(c);
            else
                inactive.add(c);
        }
        // The lists are copied into int arrays in row order; for example rows 5 (checked), 7 and 9
        // give value [7, 9] and extra [5].
        int[] temp1 = new int[inactive.size()];
        for (int i = 0; i < inactive.size(); i++)
        {
            temp1[i] = inactive.get(i);
        }
        int[] temp2 = new int[active.size()];
        for (int i = 0; i < active.size(); i++)
        {
            temp2[i] = active.get(i);
        }
        FieldValue fv = new FieldValue(getField().getId(), temp1);
        fv.extras.put(getField().getOid(), temp2);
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
        // The field hides on empty only when both arrays are empty.
        if (values.getIntArray().length == 0 && values.getIntArray(getField().getOid()).length == 0
                && getField().isHideOnEmpty())
        {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);

        int[] ids = values.getIntArray();
        int[] ids2 = values.getIntArray(getField().getOid());

        if (getFieldsLayout().getChildCount() < 1)
        {


            for (int v : ids)
            {
                RepeatableRow r = createRow();


                FormField rowField=r.getView().getField();
                // Each row spec gets BoolValue(1) as its opt id, and the row value stores its
                // checked state under that same key.
                NovaValue.BoolValue oid = new NovaValue.BoolValue(1);
                rowField.withOptId(oid);

                ListValue values2 = new ListValue(r.getView().getField(), values.getRegistry());
                values2.setValue(v);
                // Ids from the main array start unchecked.
                values2.putValue(oid, false);
                r.setValue(values2);
                addView(r);
                addRow(r);
            }

            for (int v : ids2)
            {
                RepeatableRow r = createRow();

                FormField rowField=r.getView().getField();
                NovaValue.BoolValue oid = new NovaValue.BoolValue(1);
                rowField.withOptId(oid);

                ListValue values2 = new ListValue(r.getView().getField(), values.getRegistry());
                values2.setValue(v);
                // Ids from the oid array start checked.
                values2.putValue(oid, true);
                r.setValue(values2);
                addView(r);
                addRow(r);
            }
        }

    }

    @Override
    public RepeatableRow createRow()
    {
        // Rows use a checkable view on the first child spec.
        CheckableFieldView textField = new CheckableFieldView(getContext(), getField().getChildren().get(0), settings);
        return new RepeatableRow(getContext(), this, textField, getField().isReadOnlyAlias());
    }

}
