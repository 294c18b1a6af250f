/*
 * Text field that accepts either one of the field's enum labels or a literal value. getValue maps
 * an exact label to its key. Otherwise it tries each child field type and uses the first editable
 * one that can parse the text. If nothing matches it reports 0, and empty text gives a value with
 * only the field id. setValue shows a numeric value as its label when the value node has that key.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import app.network.AddressUtils;

public class EnumTextField extends EditTextField {

    public EnumTextField(Context context, app.menu.FormField field, app.menu.filter.Router settings) {
        super(context, field, settings);
    }

    @Override
    public FieldView.FieldValue getValue() {
        if (getText().isEmpty())
            return new FieldView.FieldValue(getField().getId());

        SparseArray<String> values = getField().hasValueNode()
                ? getField().getValueNode().buildValues(getField()) : new SparseArray<String>();
        for (int i = 0; i < values.size(); i++) {
            int id = values.keyAt(i);
            String label = values.valueAt(i);
            // Exact, case-sensitive comparison against each label.
            if (label.equals(getText())) {
                return new FieldView.FieldValue(getField().getId(), Integer.valueOf(id));
            }
        }

        for (app.menu.FormField child: getField().getChildren()) {
            // A fresh child view is built for each child only to parse the text; it is never added
            // to the layout.
            FieldView v = FieldView.createFromField(getContext(), child, settings);
            if (v instanceof EditTextField) {
                EditTextField tf = (EditTextField)v;
                tf.setText(getText());

                if (tf.isParseable()) {
                    return new FieldView.FieldValue(getField().getId(), tf.getValue().value);
                }
            }
            else {
                // Children that are not text fields are logged and skipped.
                Log.e("TikApp", "Unknown enm type: " + child.getType2());
            }
        }

        return new FieldView.FieldValue(getField().getId(), Integer.valueOf(0));
    }

    @Override
    public void setValue(R.ListValue value) {
        String valueStr = value.toString();
        // For example, "5" with values {5:"ether"} is shown as "ether"; a number with no matching
        // key is shown as the digits themselves.
        if (AddressUtils.isNumeric(valueStr)) {
            int val = Integer.parseInt(valueStr);
            if (getField().hasValueNode()) {
                SparseArray<String> values = getField().getValueNode().buildValues(getField());
                if (values.indexOfKey(val) >= 0)
                    valueStr = values.get(val);
            }
        }
        getEditText().setText(valueStr);
    }
}
