/*
 * Wraps a single inner field built from the first child spec and asks the user to confirm changes
 * when the spec has confirm text. Each change from the inner field is first applied to this field.
 * If the value differs from the last committed one, a yes/no dialog either commits it through
 * applyValue2, which fires the change on the list value's context, or writes the last committed
 * value back into the inner field. List values, values and the enabled state are passed to the
 * inner field, using the first child of the given list value.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import R.ListValue;
import app.menu.FormField;
import app.menu.filter.Router;

public class ConfirmedField extends FieldView
{
    /**
     * The wrapped editor; value, list value and enabled state are all forwarded to it.
     */
    FieldView innerField;
    /**
     * Last committed value, null until the first non-null change arrives; used both to detect a
     * change and to restore the inner field on "no".
     */
    Object lastValue=null;

    public ConfirmedField(@NonNull Context context, FormField spec, Router viewContext)
    {
        super(context, spec, viewContext);
        innerField= FieldView.createFromField(context, spec.getChildren().get(0),viewContext);
        addView(innerField);
        innerField.setValueChangeListener(new ValueChangeListener()
        {

            @Override
            public void onValueChanged(@NonNull FieldValue v)
            {
                // The change is applied to this field before any check or dialog.
                applyValue(v);
                // Nothing is confirmed while the inner field's list value holds no raw value.
                if(innerField.getListValue().getRawValue()==null)
                    return;
                // Values are compared with != on the object references.
                if(lastValue!=v.value)
                {
                    String text= spec.getConfirm();
                    if(!text.isEmpty())
                    {
                        // the first value only initialises the remembered state
                        if(lastValue==null)
                        {
                            lastValue=v.value;
                            return;
                        }
                        new AlertDialog.Builder(getContext())
                                .setMessage(text)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        confirmChange(ConfirmedField.this, v);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Restoring goes through the inner field's own list value
                                        // so that the inner field redisplays the previous value.
                                        ListValue rv = innerField.getListValue();
                                        rv.setValue(lastValue);
                                        innerField.setValue(rv);
                                    }
                                })
                                .show();
                        return;
                    }
                    // With empty confirm text the change is committed without asking.
                    confirmChange(ConfirmedField.this, v);
                }
            }


        });


    }

    static void confirmChange(ConfirmedField field, FieldValue v)
    {
        field.applyValue2(v);
    }

    private void applyValue2(FieldValue v)
    {
        innerField.applyValue(v);
        // The change is fired on the context of this field's list value with the inner field's
        // list value as data, and only after that is lastValue updated.
        getListValue().getContext().fireChange(getField(),innerField.getListValue());
        lastValue=v.value;
    }

    @Override
    public FieldValue getValue()
    {
        FieldValue fv=new FieldValue(getField().getId());
        // The inner value is nested as the single list entry instead of being copied into value.
        fv.list.add(innerField.getValue());
        return fv;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Only the inner field is enabled or disabled; super is not called.
        innerField.setEnabled(enabled);
    }

    @Override
    public void setListValue(ListValue values)
    {
        super.setListValue(values);
        innerField.setListValue(values.getChildren().get(0));
    }

    @Override
    public void setValue(ListValue values)
    {
        innerField.setValue(values.getChildren().get(0));
    }

    @Override
    public void syncListValues()
    {
    }
}
