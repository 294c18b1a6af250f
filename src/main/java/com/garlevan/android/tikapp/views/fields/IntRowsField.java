/*
 * Edits integer pairs as rows of network field views, in one of two layouts chosen by whether the
 * field's mask id is invalid. With an invalid mask id the int array is a flat list of pairs, two
 * entries per row. Otherwise the main array holds the first number of each row, and a parallel
 * array under the mask id holds the second. setValue splits the incoming arrays into rows once,
 * and getValue rebuilds the same layout from the rows.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import androidx.annotation.NonNull;

import app.codes.NovaValue;
import R.ListValue;
import app.menu.FormField;
import app.menu.filter.Router;

public class IntRowsField extends RepeatableFieldView
{

    public IntRowsField(@NonNull Context context, FormField spec, Router viewContext)
    {
        super(context, spec, viewContext);
    }

    @Override
    public FieldValue getValue()
    {
        FieldValue fv=new FieldValue(getField().getId());
        // Flat-pair layout: a row's second number is read from its extras under
        // NovaValue.invalidValue().
        if(getField().getMaskId().isInvalid())
        {
            int[] temp=new int[getRows().size()*2];
            for (int i = 0; i < temp.length; i+=2)
            {
                FieldValue fv1=getRows().get(i/2).getValue();
                Integer extra=(Integer)fv1.valueFor(NovaValue.invalidValue());
                if(fv1.value!=null)
                    temp[i]=(Integer)fv1.value;
                else
                    temp[i]=0;
                // A missing second number, or -1, repeats the first, so a row with value 10 and
                // extra -1 gives the pair 10, 10.
                if(extra!=null&&extra!=-1)
                    temp[i+1]=extra;
                else
                    temp[i+1]=temp[i];
            }
            fv.value=temp;
        }
        else {
            int[] temp = new int[getRows().size()];
            int[] temp2 = new int[getRows().size()];
            for (int i = 0; i < temp.length; i++) {
                FieldValue fv1 = getRows().get(i).getValue();
                Integer extra = (Integer) fv1.valueFor(NovaValue.invalidValue());
                if (fv1.value != null)
                    temp[i] = (Integer) fv1.value;
                else
                    temp[i] = 0;
                // In the parallel layout a missing second number becomes 0 instead.
                if (extra != null)
                    temp2[i] = extra;
                else
                    temp2[i] = 0;
            }

            fv.value=temp;
            fv.extras.put(getField().getMaskId(),temp2);
        }
        return  fv;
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
            int[] ids = values.getIntArray();
            if (getField().getMaskId().isInvalid()) {
                // Example: [1, 5, 7] gives rows {1, 5} and {7, 7}, the odd trailing entry pairing
                // with itself.
                for (int i = 0; i < ids.length; i+=2) {
                    RepeatableRow r = createRow();
                    // Row list values are built on the parent's definition, not on the row spec.
                    ListValue values2 = new ListValue(values.getDef(), values.getRegistry());

                    int value = ids[i];
                    int value2 = ids[i];
                    if (ids.length>(i+1))
                        value2 = ids[i + 1];

                    values2.setValue(new int[]{value,value2});
                    r.setValue(values2);
                    addView(r);
                    addRow(r);
                }
            }
            else {
                NovaValue oid = getField().getMaskId();
                int[] ids2 = values.getIntArray(oid);
                for (int i = 0; i < ids.length; i++) {
                    RepeatableRow r = createRow();
                    ListValue values2 = new ListValue(values.getDef(), values.getRegistry());

                    int value = ids[i];
                    int value2 = ids[i];
                    // When the mask array is shorter, the second number falls back to the first.
                    if (ids2.length>i)
                        value2=ids2[i];


                    values2.setValue(new int[]{value});
                    // The second number goes in raw under the mask id as a one-element array,
                    // beside the one-element main value.
                    values2.putRaw(oid, new int[]{value2});
                    r.setValue(values2);
                    addView(r);
                    addRow(r);
                }
            }
        }
    }

    @Override
    public RepeatableRow createRow()
    {
        return new RepeatableRow(getContext(), this, new NetworkField(getContext(), getField().getChildren().get(0), settings), getField().isReadOnlyAlias());
    }
}
