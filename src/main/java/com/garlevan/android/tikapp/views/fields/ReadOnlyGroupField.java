/*
 * Builds a child field view for each child spec, disables it, and adds it directly to this view.
 * The group's own label is hidden. setValue gives each child the sub-value that findChild resolves
 * for it, and onInit is forwarded to each child. setEnabled does nothing, so the children stay
 * disabled. The group's value carries only its id.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import R.ListValue;
import app.menu.FormField;
import app.menu.filter.Router;

import java.util.ArrayList;

/**
 * Shows the children of a field as disabled inputs, without a label of its own.
 */

public class ReadOnlyGroupField extends FieldView {
    ArrayList<FieldView> fields = new ArrayList<>();

    public ReadOnlyGroupField(Context context, FormField field, Router settings) {
        super(context, field, settings);

        ArrayList<FormField> children = field.getChildren();
        for (FormField fl : children) {
            FieldView child = FieldView.createFromField(context, fl, this.settings);
            child.setEnabled(false);
            fields.add(child);
            addView(child);
        }
        hideLabel();
    }

    @Override
    public FieldValue getValue() {
        return new FieldValue(getField().getId());
    }

    @Override
    public void setEnabled(boolean enabled) {

    }

    @Override
    public void setValue(ListValue value) {
        for (FieldView field : fields) {
            field.setValue(value.findChild(field.getField()));
        }
    }

    @Override
    public void onInit() {
        for (FieldView field : fields) {
            field.onInit();
        }
    }
}
