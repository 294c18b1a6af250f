/*
 * Edits a string array as repeatable text rows, one row per string, built once when the layout is
 * empty and read back in row order by getValue.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import androidx.annotation.NonNull;

import R.ListValue;
import app.menu.ValueSet;
import app.menu.FormField;
import app.menu.filter.Router;

public class StringArrayField extends RepeatableFieldView
{

    public StringArrayField(@NonNull Context context, FormField spec, Router viewContext)
    {
        super(context, spec, viewContext);

    }

    @Override
    public FieldValue getValue()
    {
        String[] temp = new String[getRows().size()];
        for (int i = 0; i < getRows().size(); i++)
        {
            // Each row value is cast to String; a row with no value gives a null entry.
            temp[i] = (String) getRows().get(i).getValue().value;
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
        if (values.getStringArray().length == 0 && getField().isHideOnEmpty())
        {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);
        if (getFieldsLayout().getChildCount() < 1)
        {
            String[] strings = values.getStringArray();
            for (String v : strings)
            {
                RepeatableRow r = createRow();
                // Row list values use the parent's definition, not a row spec.
                ListValue values2 = new ListValue(values.getDef(), values.getRegistry());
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
        // The text row is built on this field's own spec, not the child spec; the first child only
        // supplies suggestion values.
        EditTextField textField = new WrapperTextField(getContext(), getField(), settings);
        // Suggestions are set only when the first child is non-null and has a value node.
        if (getField().getChildren().get(0) != null)
        {
            ValueSet meta = getField().getChildren().get(0).getValueNode();
            if (meta != null)
                textField.setSuggestions(meta.buildValues(getField()));
        }

        return new RepeatableRow(getContext(), this, textField, getField().isReadOnlyAlias());
    }
}
