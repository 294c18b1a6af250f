/*
 * Toggle with child fields: an image button flips checked, reports checked XOR multiSelect, then
 * refreshToggle redraws the icon, syncs list values and re-initialises the children. The
 * constructor creates the children from the definition's children, with listeners that apply each
 * child's own change and, once the child is visited, mark this field visited and report the whole
 * value. setValue loads the toggle and each child's matching entry, and setListValue rebinds the
 * children to the matching child entries.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.LinearLayoutCompat;

import app.resources.DrawableIds;
import app.menu.FormField;
import R.ListValue;
import app.menu.filter.Router;

import java.util.ArrayList;

public class NotField extends FieldView {

    private ImageButton toggleButton;
    private LinearLayout childrenLayout;
    private boolean checked = false;
    private ArrayList<FieldView> children = new ArrayList<>();
    /**
     * Set from field.isInv(); it inverts the boolean sent by the click handler and by getValue.
     */
    private boolean multiSelect = false;

    public NotField(Context context, FormField field, Router settings) {
        super(context, field, settings);
        multiSelect = field.isInv();
        getFieldsLayout().setOrientation(LinearLayout.HORIZONTAL);
        getFieldsLayout().setGravity(Gravity.CENTER_VERTICAL);
        toggleButton = new ImageButton(context);
        toggleButton.setImageResource(DrawableIds.toggleOff);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checked = !checked;
                // The listener is notified before refreshToggle runs, so it sees the new state
                // before list values are synced.
                getValueChangeListener().onValueChanged(new FieldValue(getField().getId(), checked != multiSelect));
                refreshToggle();
            }
        });
        childrenLayout = new LinearLayout(context);
        childrenLayout.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        addView(toggleButton);
        addView(childrenLayout);
        for (FormField child: field.getChildren()) {
            final FieldView childView = FieldView.createFromField(context, child, this.settings);
            childView.setValueChangeListener(new ValueChangeListener() {
                @Override
                public void onValueChanged(FieldValue v) {
                    childView.applyValue(v);
                    // An unvisited child changes only itself; a visited one marks this field
                    // visited and reports getValue() with every child's value included.
                    if (childView.getListValue().isVisited()) {
                        getListValue().setVisited(true);
                        getValueChangeListener().onValueChanged(getValue());
                    }
                }
            });
            addChild(childView);
        }
    }

    public void addChild(FieldView childView) {
        childrenLayout.addView(childView);
        children.add(childView);
        childView.hideLabel();
    }

    public void refreshToggle() {
        if (checked) {
            toggleButton.setImageResource(DrawableIds.toggleOn);
        } else {
            toggleButton.setImageResource(DrawableIds.toggleOff);
        }
        // Every refresh, including those started by setValue, syncs list values and re-initialises
        // the children.
        syncListValues();
        onInit();
    }

    @Override
    public FieldValue getValue() {
        // Reports the toggle state with the same multiSelect inversion used by the click
        // handler.
        FieldValue result = new FieldValue(getField().getId(), checked != multiSelect);
        ArrayList<FieldView> list = children;
        for (FieldView child: list) {
            result.list.add(child.getValue());
        }
        return result;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Does not call super; only the toggle and the children change state.
        toggleButton.setEnabled(enabled);
        for (FieldView child: children) {
            child.setEnabled(enabled);
        }
    }

    @Override
    public void setListValue(ListValue listValue) {
        super.setListValue(listValue);
        for (FieldView child: children) {
            child.setListValue(getListValue().findChild(child.getField()));
        }
    }

    @Override
    public void setValue(ListValue value) {
        // A null value turns the toggle off and refreshes the icon and the children.
        if (value != null) {
            checked = value.getBoolean();
            for (FieldView child: children) {
                ListValue childValue = value.getContext().findMatchingEntry(child.getField());

                // Children without a matching entry in the value's context keep their current
                // value.
                if (childValue != null) {
                    child.setValue(childValue);
                }
            }
            refreshToggle();
        } else {
            checked = false;
            refreshToggle();
        }
    }

    @Override
    public void onInit() {
        for (FieldView child: children) {
            child.onInit();
        }
    }
}
