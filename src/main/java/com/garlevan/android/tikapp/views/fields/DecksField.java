/*
 * DecksField builds a vertical container that groups nested field views under each direct child of
 * its form field, and keeps each child paired with the views built from that child's own children.
 * Value collection, enabling, value assignment and init all loop over these pairs and pass the
 * call on to every nested view. updateVisibility shows a nested view only when the session entries
 * named by both its group's and its own "on" property are dirty.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.util.Pair;
import android.widget.LinearLayout;
import android.widget.TextView;

import R.ConfigSession;
import R.ListValue;
import app.menu.FormField;
import app.menu.filter.Router;

import java.util.ArrayList;

public class DecksField extends FieldView {

    /**
     * Each entry pairs one direct child of the field with the views made from that child's
     * children, in getChildren order; every loop below walks this list group by group.
     */
    private ArrayList<Pair<FormField, ArrayList<FieldView>>> groups = new ArrayList<>();

    public DecksField(Context context, FormField field, Router viewContext) {
        super(context, field, viewContext);
        setOrientation(LinearLayout.VERTICAL);
        getExpandButton().setVisibility(GONE);
        TextView label = getLabelView();
        label.setVisibility(VISIBLE);

        label.setText("Decks....");
        for (FormField pair : field.getChildren()) {
            ArrayList<FieldView> fields = new ArrayList<>();
            for (FormField nested : pair.getChildren()) {
                // Each nested view is added both to its group list and to the fields layout, so
                // the display order follows the same group-by-group order.
                FieldView view = createFromField(context, nested, settings);
                fields.add(view);
                addChildView(view);
            }
            groups.add(new Pair(pair, fields));
        }
    }

    @Override
    public FieldValue getValue() {
        // The result carries this field's id plus one child value per nested view, group by group;
        // with no groups or no nested fields the list stays empty.
        FieldValue value = new FieldValue(getField().getId());
        for (Pair<FormField,ArrayList<FieldView>> pair : groups) {
            for (FieldView field : pair.second) {
                FieldValue childValue = field.getValue();
                value.list.add(childValue);
            }
        }
        return value;
    }

    @Override
    public void setEnabled(boolean active) {
        for (Pair<FormField, ArrayList<FieldView>> pair : groups) {
            for (FieldView view : pair.second) {
                view.setEnabled(active);
            }
        }
    }

    @Override
    public void setListValue(ListValue value) {
        // The base class handles the whole value first; then each nested view receives only the
        // child of value that findChild matches to its own field.
        super.setListValue(value);
        for (Pair<FormField, ArrayList<FieldView>> pair : groups) {
            for (FieldView view : pair.second) {
                view.setListValue(value.findChild(view.getField()));
            }
        }
    }

    @Override
    public void setValue(ListValue value) {

        // Unlike setListValue, the base class is not called here, so only the nested views are
        // updated.
        for (Pair<FormField, ArrayList<FieldView>> pair : groups) {
            for (FieldView view : pair.second) {
                view.setValue(value.findChild(view.getField()));
            }
        }
    }

    @Override
    public void onInit() {

        for (Pair<FormField, ArrayList<FieldView>> pair : groups) {
            for (FieldView view : pair.second) {
                view.onInit();
            }
        }
    }

    public void updateVisibility(ConfigSession session) {
        for (Pair<FormField, ArrayList<FieldView>> pair : groups) {
            FormField field = pair.first;
            // show is computed once per group; for example, a dirty group entry with a non-dirty
            // view entry still hides that view, and a view is visible only when both are dirty.
            boolean show = session.findByName(field.getOn()).isDirty();
            for (FieldView view : pair.second) {
                FormField f = view.getField();
                boolean show2 = session.findByName(f.getOn()).isDirty();
                if (show && show2)
                    view.setVisibility(VISIBLE);
                else
                    view.setVisibility(GONE);
            }
        }
    }

    /**
     * Called from the constructor for every nested view, so children land in the inflated fields
     * layout rather than directly in this view.
     */
    public void addChildView(FieldView child) {
        getFieldsLayout().addView(child);
    }
}
