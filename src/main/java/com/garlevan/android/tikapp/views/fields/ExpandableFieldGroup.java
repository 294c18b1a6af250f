/*
 * Collapsible group of child fields controlled by a boolean. Tapping the toggle button or the
 * placeholder text flips expanded, reports expanded XOR defaultChecked to the value listener, then
 * redraws through updateExpanded. The constructor builds the children from the definition's
 * children; each child applies its own changes and, once visited, passes the whole group's value
 * up. updateExpanded either shows the children and restores their values, or resets them to their
 * definition defaults and hides them behind the placeholder. setValue works out the expanded state
 * from an incoming value before handing entries to the children.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.resources.DrawableIds;
import app.resources.ViewIds;
import app.menu.FormField;
import R.ListValue;
import app.menu.filter.Router;

import java.util.ArrayList;

public class ExpandableFieldGroup extends FieldView {

    private ImageButton expandButton;
    private EditText editText;
    private LinearLayout childrenLayout;
    private boolean expanded = false;
    /**
     * Taken from field.isInv() and used to invert the sent boolean: with it true, a collapsed
     * group reports true and an expanded one reports false.
     */
    private boolean defaultChecked = false;
    private ArrayList<FieldView> children = new ArrayList<>();

    public ExpandableFieldGroup(Context context, FormField field, Router settings) {
        super(context, field, settings);
        defaultChecked = field.isInv();
        expandButton = findViewById(ViewIds.expandToggle);
        expandButton.setEnabled(true);
        expandButton.setVisibility(VISIBLE);
        expandButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The steps run in order: sync (only when the id is valid), notify the listener,
                // then redraw.
                expanded = !expanded;
                if (getField().getId().isValid()) {
                    syncListValues();
                }
                getValueChangeListener().onValueChanged(new FieldValue(getField().getId(), expanded != defaultChecked));
                updateExpanded();
            }
        });
        getFieldsLayout().setOrientation(LinearLayout.HORIZONTAL);
        getFieldsLayout().setGravity(Gravity.CENTER_VERTICAL);
        childrenLayout = new LinearLayout(context);
        childrenLayout.setOrientation(LinearLayout.VERTICAL);
        childrenLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        editText = new EditText(context);
        editText.setEnabled(true);
        // The placeholder is clickable but not focusable, so it serves as a tap target for
        // expanding and does not take typed input.
        editText.setFocusable(false);
        editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.setClickable(true);
        editText.setLongClickable(false);
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing while the toggle button is disabled, which is what
                // setEnabled(false) sets up.
                if (expandButton.isEnabled()) {
                    expanded = !expanded;
                    if (getField().getId().isValid()) {
                        syncListValues();
                    }
                    getValueChangeListener().onValueChanged(new FieldValue(getField().getId(), expanded != defaultChecked));
                    updateExpanded();
                    // Focuses the first child, if there is one.
                    FieldView child = children.isEmpty() ? null : children.get(0);
                    if (child != null) {
                        child.requestFocus();
                    }
                }
            }
        });
        childrenLayout.addView(editText);
        addView(childrenLayout);
        for (FormField child: field.getChildren()) {
            final FieldView childView = FieldView.createFromField(context, child, this.settings);
            // Each child's list value is seeded from its own definition before the child is
            // attached.
            childView.getListValue().initFrom(child);
            childView.setValueChangeListener(new ValueChangeListener() {
                @Override
                public void onValueChanged(FieldValue v) {
                    childView.applyValue(v);
                    // Only visited children pass changes up; doing so marks the group as visited
                    // and reports getValue() with every child's value included.
                    if (childView.getListValue().isVisited()) {
                        getListValue().setVisited(true);
                        getValueChangeListener().onValueChanged(getValue());
                    }
                }
            });
            addChild(childView);
        }
        // expanded starts as false, so the group first appears collapsed.
        updateExpanded();
    }

    public void addChild(FieldView childView) {
        childrenLayout.addView(childView);
        // The children list is the collection that getValue, lock, setEnabled, setValue and onInit
        // walk through.
        children.add(childView);
        childView.hideLabel();
    }

    private void updateExpanded() {
        if (expanded) {
            expandButton.setImageResource(DrawableIds.collapseIcon);
            childrenLayout.setVisibility(VISIBLE);
            for (FieldView child: children) {
                child.show2();
                if (getField().getId().isValid()) {
                    // Restores each child's original list value, but only when the group has a
                    // valid id.
                    child.setValue(child.getOriginalListValue());
                }
                // When defaults are hidden, a child whose raw value still equals the field's
                // default is switched to the opt value and synced.
                if (!getField().getShowDefault()) {
                    if (child.getListValue().getRawValue() == getField().getDefault()) {
                        child.getListValue().setValue(getField().getOptVal());
                        child.syncListValues();
                    }
                }
            }
            onInit();
            editText.setVisibility(GONE);
        } else {
            // On collapse with a valid id, each child is reset from its definition and synced,
            // then the group syncs itself, so values entered while expanded are discarded.
            if (getField().getId().isValid()) {
                for (FieldView child : children) {
                    child.getListValue().initFrom(child.getField());
                    child.setValue(child.getListValue());
                    child.syncListValues();
                }
                syncListValues();
            }
            expandButton.setImageResource(DrawableIds.expandIcon);
            for (FieldView child: children) {
                child.hideAll();
            }
            editText.setVisibility(VISIBLE);
        }
    }

    @Override
    public FieldValue getValue() {
        // Children's values are appended in the order they were added, whether the group is
        // expanded or not.
        FieldValue result = new FieldValue(getField().getId(), expanded != defaultChecked);
        ArrayList<FieldView> list = children;
        for (FieldView child: list) {
            result.list.add(child.getValue());
        }
        return result;
    }

    @Override
    public void lock() {
        super.lock();
        for (FieldView child: children) {
            child.lock();
        }
    }

    /**
     * Does not call super; it enables or disables the children, the toggle and the placeholder
     * together.
     */
    @Override
    public void setEnabled(boolean enabled) {
        for (FieldView child: children) {
            child.setEnabled(enabled);
        }
        expandButton.setEnabled(enabled);
        editText.setEnabled(enabled);
    }

    @Override
    public void setListValue(ListValue listValue) {
        super.setListValue(listValue);
        for (FieldView child: children) {
            // Rebinds each child to the entry of the new list value that matches the child's field
            // definition.
            child.setListValue(getListValue().findChild(child.getField()));
        }
    }

    @Override
    public void setValue(ListValue value) {
        boolean hasIdSet = value.getDef().getId().isValid();
        // For boolean ids, expanded is the value XOR defaultChecked; true with defaultChecked set
        // to true collapses the group.
        if (getField().getId().isBoolean()) {
            expanded = value.getBoolean() != defaultChecked;
        } else if (hasIdSet && value.getContext().getCountValue() != -1) {
            ListValue value1 = (ListValue)value.getChildren().get(0);
            // Otherwise, for a valid id with a count other than -1, the group expands unless the
            // first child has a value node but no raw value, or the value renders as empty text.
            expanded = !((value1.getDef().hasValueNode() && value1.getRawValue() == null) || value.toString().isEmpty());
        }
        // Redraws before the children get their entries, so entries found below override what
        // updateExpanded restored; children with no matching entry keep that restored value.
        updateExpanded();
        for (FieldView child: children) {
            ListValue childValue = value.getContext().findMatchingEntry(child.getField());
            if (childValue != null) {
                child.setValue(childValue);
            }
        }
    }

    @Override
    public void onInit() {
        for (FieldView child: children) {
            child.onInit();
        }
    }
}
