/*
 * Groups child field views built from the spec's children and stacks them in the fields layout.
 * setListValue and setValue hand each child only the sub-value that findChild resolves for that
 * child's spec, and onInit is forwarded to every child. The group's own value carries only its id,
 * and setEnabled does nothing, so children keep their own enabled state.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import R.ListValue;
import app.menu.FormField;
import app.menu.filter.Router;

import java.util.ArrayList;

public class CompositeField extends FieldView {
    /**
     * Kept in the same order the children were added to the layout; the forwarding loops rely on
     * this list.
     */
    private ArrayList<FieldView> fields = new ArrayList<>();

    public CompositeField(Context context, FormField fieldSpec, Router settings) {
        super(context, fieldSpec, settings);
        ArrayList<FormField> children = fieldSpec.getChildren();
        for (FormField fl : children) {
            FieldView field = FieldView.createFromField(context, fl, this.settings);
            addField(field);
        }
    }

    @Override
    public FieldValue getValue() {
        return new FieldValue(getField().getId());
    }

    @Override
    public void setEnabled(boolean enabled) {

    }

    @Override
    public void setListValue(ListValue data){
        super.setListValue(data);

        for (FieldView field : fields) {
            field.setListValue(data.findChild(field.getField()));
        }
    }

    @Override
    public void setValue(ListValue value) {
        for (FieldView field : fields) {
            field.setValue(value.findChild(field.getField()));
        }
    }

    @Override
    public void onInit() {
        for (FieldView fl : fields) {
            fl.onInit();
        }
    }

    /**
     * Adds the child to the view hierarchy and to the forwarding list together, so it is both
     * shown and given values.
     */
    public void addField(FieldView child) {
        getFieldsLayout().addView(child);
        fields.add(child);
    }
}
