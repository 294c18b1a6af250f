/*
 * Shows an array-typed form value as a list of editable rows, one row per array index, each row a
 * TupleFieldView holding every column. setValue takes a ListValue whose children each hold one
 * parallel array, turns them into one ListValue record per index, then matches the row list to the
 * new count. getValue collects each row's value into an Object array. Row storage, creation and
 * change notification come from RepeatableFieldView.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.widget.LinearLayout;

import app.menu.FormField;
import app.menu.message.Message;
import R.ListValue;
import app.menu.filter.Router;

public class ArrayFieldView extends RepeatableFieldView {

    public ArrayFieldView(Context context, FormField def, Router settings) {
        super(context, def, settings);
    }

    @Override
    public FieldValue getValue() {
        // The array has one slot per row, in row order; with no rows the result carries an empty
        // array rather than no value.
        Object[] data = new Object[getRows().size()];

        for (int i = 0; i < getRows().size(); i++) {
            data[i] = getRows().get(i).getValue().value;
        }
        return new FieldValue(getField().getId(), data);
    }

    /**
     * The row count comes from the first child's array alone, so every other column is expected to
     * hold at least that many elements. A null first array, or an id matching none of the array
     * kinds below, gives 0.
     */
    private int countElements(ListValue rValue) {
        FormField def = rValue.getChildren().get(0).getDef();

        Object value = rValue.getChildren().get(0).getRawValue();


        if (value != null) {
            if (def.getId().isBoolArray()) {
                return ((boolean[]) value).length;
            } else if (def.getId().isU32Array()) {
                return ((int[])value).length;
            } else if (def.getId().isU64Array()) {
                return ((long[])value).length;
            } else if (def.getId().isAddr6Array()) {
                return ((int[])value).length;
            } else  if (def.getId().isStringArray()) {
                return ((String[])value).length;
            } else if (def.getId().isMessageArray()) {
                return ((Message[])value).length;
            } else if (def.getId().isRawArray()) {
                return ((byte[])value).length;
            }
        }
        return 0;
    }

    @Override
    public void setValue(ListValue listVal) {
        // Example: two columns holding [a,b,c] and [x,y,z] give numRows 3 and numFields 2, so
        // three records are built, the first holding a and x.
        int numRows = countElements(listVal);
        int numFields = listVal.getChildren().size();

        // Turn the per-column arrays into one record per row
        ListValue[] newVals = new ListValue[numRows];
        for (int i =0; i < numRows; i++) {
            ListValue val = new ListValue(listVal.getDef(), listVal.getRegistry(), listVal.getContext());
            for (int j = 0; j < numFields; j++) {
                ListValue childSrc = listVal.getChildren().get(j);
                // The column definition's first child describes a single element, so the new child
                // holds one scalar instead of the whole array.
                ListValue child = new ListValue(childSrc.getDef().getChildren().get(0),
                        childSrc.getRegistry(), childSrc.getContext());

                child.setValue(listVal.getChildren().get(j).getElement(i));
                val.addChild(child);
            }
            newVals[i] = val;
        }


        // Rows already shown are updated in place. Rows past the old count are created for the new
        // values, and extra rows are dropped from the end.
        int numExistingRows = getRows().size();

        for (int i = 0; i < Math.min(numRows, numExistingRows); i++) {
            getRows().get(i).setValue(newVals[i]);
        }

        // Visibility is settled before rows are added or removed; an empty value hides everything
        // only when the field asks for it, otherwise the view and its placeholder are shown.
        if (numRows == 0 && getField().isHideOnEmpty()) {
            hideAll();
        } else {
            show2();
        }


        if (numRows > numExistingRows) {
            for (int i = numExistingRows; i < numRows; i++) {
                // Each new row gets its value before addRow, so the change notification fired by
                // addRow already includes it.
                RepeatableRow rowView = createRow();
                rowView.setValue(newVals[i]);
                addRow(rowView);
                addView(rowView);
            }
        } else if (numRows < numExistingRows) {
            // Removal walks down from the last row, so with 5 existing rows and 3 new values the
            // rows at indexes 4 and 3 go, and the first three keep the values set above.
            for (int i = numExistingRows; i > numRows; i--) {
                LinearLayout lastView = getRows().get(i-1);
                removeView(lastView);
                getRows().remove(lastView);
            }
        }

    }


    @Override
    public RepeatableRow createRow() {
        // Each row is a full tuple of this field's columns; buildTupleViews runs before the row
        // wraps it so the row holds the built column views.
        TupleFieldView tfv = new TupleFieldView(getContext(), getField(), this.settings);
        tfv.buildTupleViews();
        return new RepeatableRow(getContext(), this, tfv, getField().isReadOnlyAlias());
    }
}
