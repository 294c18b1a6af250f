/*
 * Read-only table that renders a flat int array as rows beneath a bold header of column names; it
 * sends no value and ignores enable requests.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlevan.android.tikapp.activities.MainActivity;
import app.resources.DrawableIds;
import app.menu.FormField;
import R.ListValue;
import app.menu.filter.Router;

public class NumberTableField extends FieldView {

    /**
     * One params object with weight 1 is shared by every row and cell, so each column gets an
     * equal share of a row's width.
     */
    private ViewGroup.LayoutParams rowParams;

    public NumberTableField(Context context, FormField field, Router settings) {
        super(context, field, settings);
        setOrientation(LinearLayout.VERTICAL);
        rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, // width
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f);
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
        getFieldsLayout().removeAllViews();
        int columnCount = value.getDef().getChildren().size();
        int[] values = value.getIntArray();
        // The data is read row by row: 3 columns and 7 ints give 2 rows, and the seventh int is
        // skipped.
        int rowCount = values.length / columnCount;
        // add column name layout
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(rowParams);
        layout.setBackgroundResource(DrawableIds.tableRowBackground);
        for (int colIndex = 0; colIndex < columnCount; ++colIndex) {
            FormField col = (FormField)value.getDef().getChildren().get(colIndex);
            TextView columnName = new TextView(getContext());
            columnName.setText(col.toString());
            columnName.setLayoutParams(rowParams);
            columnName.setTypeface(null, Typeface.BOLD);
            // Converts 4 density-independent pixels into pixels for the vertical padding.
            final int pad4 = (int)(4 * MainActivity.Companion.getDensity());
            columnName.setPadding(0, pad4, 0, pad4);
            layout.addView(columnName);
        }
        this.addView(layout);
        // add actual data
        for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
            layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(rowParams);
            layout.setBackgroundResource(DrawableIds.tableRowBackground);
            for (int colIndex = 0; colIndex < columnCount; ++colIndex) {
                // Each cell is formatted through its column's child list value: set to the cell's
                // number, rendered with the definition's prefix and postfix, then set back to
                // null.
                ListValue colValue = (ListValue)value.getChildren().get(colIndex);
                // In a 3-column table, row 1, column 2 reads index 1 * 3 + 2 = 5.
                int position = rowIndex * columnCount + colIndex;
                colValue.setValue(values[position]);
                TextView valueName = new TextView(getContext());
                valueName.setText(colValue.getDef().getPrefix() + colValue.toString() + colValue.getDef().getPostfix());
                valueName.setLayoutParams(rowParams);
                final int pad4 = (int)(4 * MainActivity.Companion.getDensity());
                valueName.setPadding(0, pad4, 0, pad4);
                layout.addView(valueName);
                colValue.setValue(null);
            }
            this.addView(layout);
        }
    }
}
