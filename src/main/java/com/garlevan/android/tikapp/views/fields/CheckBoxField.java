/*
 * Presents a boolean or integer field as a single checkbox whose meaning can be inverted by the
 * field definition. Every user toggle is reported through the value change listener as a boolean,
 * while getValue returns 1 or 0 for integer ids and a boolean otherwise. setValue and onInit move
 * the state between the checkbox and the field's ListValue, applying the same inversion in both
 * directions.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;

import app.menu.FormField;
import R.ListValue;
import app.resources.ColorIds;
import app.resources.LayoutIds;
import app.menu.filter.Router;

public class CheckBoxField extends FieldView {

    private CheckBox checkBox;
    /**
     * When true, a checked box means false. Each read and write compares with != inverted, which
     * acts as exclusive or: checked with inverted set gives false.
     */
    private boolean inverted = false;

    public CheckBoxField(Context context, FormField def, Router settings) {
        super(context, def, settings);
        inverted = def.isInv();
        // The layout is inflated without a parent; if its root is not a CheckBox a plain one is
        // created, so checkBox is never null.
        View v = inflate(getContext(), LayoutIds.checkBoxLayout, null);
        if (v instanceof CheckBox) {
            checkBox = (CheckBox)v;
        } else {
            checkBox = new CheckBox(context);
        }
        addView(checkBox);
        // The label view is hidden; any text is shown on the checkbox itself through setText.
        getLabelView().setVisibility(GONE);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The listener reports a boolean even for integer fields, unlike getValue, which
                // gives 1 or 0.
                getValueChangeListener().onValueChanged(
                        new FieldValue(getField().getId(),
                                (isChecked != inverted)));
            }
        });
    }


    @Override
    public FieldValue getValue() {
        if (getField().getId().isInteger()) {
            return new FieldValue(getField().getId(), (checkBox.isChecked() != inverted) ? 1 : 0);
        } else {
            boolean value = checkBox.isChecked() != inverted;
            return new FieldValue(getField().getId(), value);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        checkBox.setEnabled(enabled);
    }

    public void setText(String text) {
        checkBox.setText(text);
    }

    @Override
    public void setValue(ListValue value) {
        // A null value unchecks the box without regard to inversion, so with inverted set it reads
        // back as true.
        if (value == null) {
            checkBox.setChecked(false);
            return;
        }

        boolean bValue = value.getBoolean2() != inverted;
        checkBox.setChecked(bValue);
    }

    @Override
    public void syncListValues() {
        super.syncListValues();
        checkBox.setTextColor(ContextCompat.getColor(getContext(), ColorIds.checkBoxText));
    }

    @Override
    public void onInit() {
        // Writes the current displayed state, inversion applied, into the ListValue so the stored
        // value matches what the checkbox shows.
        getListValue().setValue(checkBox.isChecked() != inverted);
    }
}
