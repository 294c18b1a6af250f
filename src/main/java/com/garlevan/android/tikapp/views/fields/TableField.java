/*
 * Lays out an integer array as labelled cells, two per row, each holding a field view built from
 * the spec's first child. Each cell is tied to an index in the array by a key from the value map.
 * setValue stores the array and writes each key's number into its cell, and getValue writes
 * integer cell values back into that same array at their keys. Editing a cell applies the new
 * value to that cell and then reports the whole table.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlevan.android.tikapp.activities.MainActivity;

import R.ListValue;
import app.menu.FormField;
import app.menu.filter.Router;

import java.util.Vector;

public class TableField extends FieldView {
    /**
     * cellFields and cellKeys are parallel: the field at position i edits array index cellKeys[i].
     */
    private Vector<FieldView> cellFields = new Vector<>();
    private Vector<Integer> cellKeys = new Vector<>();
    /**
     * Replaced by setValue. getValue writes into this array at the cells' keys, so those keys must
     * fall within it.
     */
    private int[] values = new int[0];

    public TableField(Context context, FormField fieldSpec, Router settings) {
        super(context, fieldSpec, settings);

        // Without a value map the table builds no cells, so getValue returns the stored array
        // unchanged.
        if (fieldSpec.getValueNode() == null)
            return;

        SparseArray<String> rows = fieldSpec.getValueNode().getValueMapValue();
        LinearLayout container = null;
        int col = 0;

        int spaceBetween = (int) (12.0f * MainActivity.Companion.getDensity());

        // All cells share this one spec, which takes the table's prefix and postfix.
        FormField cellSpec = fieldSpec.getChildren().get(0);
        cellSpec.withPostfix(fieldSpec.getPostfix());
        cellSpec.withPrefix(fieldSpec.getPrefix());

        for (int i = 0; i < rows.size(); i++) {
            // A new row container starts whenever the previous one has been filled. Three entries
            // give one row of two cells and a second row of one cell, and the second row is added
            // after the loop.
            if (container == null) {
                container = new LinearLayout(context);
                container.setGravity(Gravity.BOTTOM);
                container.setOrientation(LinearLayout.HORIZONTAL);
            }

            int key = rows.keyAt(i);
            String value = rows.valueAt(i);
            LinearLayout cell = new LinearLayout(context);
            cell.setGravity(Gravity.CENTER_VERTICAL);
            cell.setOrientation(LinearLayout.HORIZONTAL);

            TextView cellLabel = new TextView(context);
            cellLabel.setText(value);
            cell.addView(cellLabel);

            final FieldView cellField = FieldView.createFromField(context, cellSpec, settings);
            cellField.lock();
            cell.addView(cellField);

            // Applies the new value to the cell first so that getValue, called next, sees it in
            // the table value.
            cellField.setValueChangeListener(new ValueChangeListener() {
                @Override
                public void onValueChanged(FieldValue newValue) {
                    cellField.applyValue(newValue);
                    getValueChangeListener().onValueChanged(getValue());
                }
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            cell.setLayoutParams(params);
            // Only the left cell of each row gets the 12 dp gap on its right.
            if (col == 0)
                cell.setPadding(0, 0, spaceBetween, 0);

            container.addView(cell);

            col++;
            if (col >= 2) {
                getFieldsLayout().addView(container);
                container = null;
                col = 0;
            }

            cellFields.add(cellField);
            cellKeys.add(key);
        }

        if (container != null)
            getFieldsLayout().addView(container);
    }

    /**
     * Only Integer cell values are copied; a cell with any other value leaves its array entry as
     * it was.
     */
    @Override
    public FieldValue getValue() {
        for (int i = 0; i < cellKeys.size(); i++) {
            int key = cellKeys.get(i);
            FieldView field = cellFields.get(i);
            Object val = field.getValue().value;
            if (val instanceof Integer) {
                values[key] = (int)val;
            }
        }
        return new FieldValue(getField().getId(), values);
    }

    @Override
    public void setEnabled(boolean enabled) {

    }

    /**
     * Only EditTextField cells show their numbers. With the array [5, 7, 9], the cell keyed 1
     * shows "7".
     */
    @Override
    public void setValue(ListValue value) {
        values = value.getIntArray();
        for (int i = 0; i < cellKeys.size(); i++) {
            int key = cellKeys.get(i);
            FieldView field = cellFields.get(i);
            if (field instanceof EditTextField)
                ((EditTextField) field).setText(String.valueOf(values[key]));
        }
    }
}
