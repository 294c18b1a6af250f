/*
 * Base for fields made of a variable list of RepeatableRow views, each wrapping one child
 * FieldView. The rows list holds the row order that subclasses read in getValue; each row's add
 * and remove buttons call buttonListener, which inserts a new row after the pressed one or drops
 * it while keeping the field's minimum count. Unless the field is a read-only alias, a placeholder
 * row with a NullField and only an add button sits beside the fields layout so rows can be added
 * when the list is empty. Subclasses supply createRow and the conversion between rows and values.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.menu.FormField;
import app.menu.filter.Router;

import java.util.ArrayList;

public abstract class RepeatableFieldView extends FieldView
{
    abstract interface RowButtonListener {
        void onAdd(RepeatableRow row);
        void onRemove(RepeatableRow row);
    }

    private RowButtonListener buttonListener;
    private ArrayList<RepeatableRow> rows = new ArrayList<RepeatableRow>();
    /**
     * Null for read-only aliases; every use checks for that.
     */
    private RepeatableRow placeholder;

    /**
     * Combines the enabled state with the alias flag; rows read it when built, and show2 uses it
     * to decide whether the placeholder appears.
     */
    private boolean active = true;

    public RepeatableFieldView(Context context, FormField def, Router settings) {
        super(context, def, settings);
        setOrientation(LinearLayout.HORIZONTAL);

        if (!def.isReadOnlyAlias()) {
            // The placeholder is built before buttonListener is assigned; rows look the listener
            // up through getButtonListener only when a button is clicked, so it is set by then.
            placeholder = new RepeatableRow(getContext(), this, new NullField(getContext(), def, this.settings), false);
            placeholder.hideRemoveButton();
            ViewGroup parent = (ViewGroup)getFieldsLayout().getParent();
            parent.addView(placeholder);
        } else {
           this.setEnabled(false);
        }
        buttonListener = new RowButtonListener() {
            @Override
            public void onAdd(RepeatableRow rowView) {
                syncListValues();
                // The placeholder is not in the fields layout, so indexOfChild gives -1, ix
                // becomes 0 and the new row is appended at the end. A row at position 2 gets its
                // new row at position 3.
                int ix = getFieldsLayout().indexOfChild(rowView)+1;
                if (ix <= 0) {
                    ix = getFieldsLayout().getChildCount();
                }
                RepeatableRow newRow = createRow();
                getFieldsLayout().addView(newRow, ix);
                addRow(newRow);
            }

            @Override
            public void onRemove(RepeatableRow rowView) {
                // At or below the minimum the press is ignored. The row leaves the list before
                // syncListValues and getValue run, so the reported value no longer includes it.
                if (rows.size() > getField().getMin()) {
                    rows.remove(rowView);
                    syncListValues();
                    getFieldsLayout().removeView(rowView);
                    getValueChangeListener().onValueChanged(getValue());
                }
            }
        };

    }

    public boolean getActive() {
        return this.active;
    }

    public RowButtonListener getButtonListener() {
        return buttonListener;
    }

    public ArrayList<RepeatableRow> getRows() {
        return rows;
    }

    @Override
    public void hideAll() {
        super.hideAll();
        if (placeholder != null) {
            placeholder.setVisibility(GONE);
        }
    }

    @Override
    public boolean isParseable() {
        for (RepeatableRow row: rows) {
            if (!row.getView().isParseable()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Rows below receive the plain enabled flag, while active also stays false for aliases.
        this.active = enabled && !getField().isReadOnlyAlias();

        if (placeholder != null) {
            if (enabled) {
                placeholder.setVisibility(VISIBLE);
            } else {
                placeholder.setVisibility(GONE);
            }
        }

        for (RepeatableRow row: rows) {
            row.setEnabled(enabled);
        }
    }

    @Override
    public void show2() {
        super.show2();
        if (active) {
            if (placeholder != null) {
                placeholder.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void onInit() {
        for (RepeatableRow row: rows) {
            row.getView().onInit();
        }
    }

    public void addRow(RepeatableRow row) {
        // Each added row triggers a change notification carrying the whole field value, new row
        // included.
        rows.add(row);
        getValueChangeListener().onValueChanged(getValue());
    }

    public abstract RepeatableRow createRow();

}
