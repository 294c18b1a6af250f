/*
 * Shows a set of options as checkboxes whose checked states combine into one integer bit mask. The
 * boxes are built in one of two ways, chosen by the value set's type. When the type is not a slot
 * enum, setup builds them from the value set's built values. When it is a slot enum, setListValue
 * builds them from named entries in the data context. Each box carries one flag bit. getValue ORs
 * the checked bits and also reports their complement under the field's mask id, and setValue
 * checks each box whose bit is set. Every check change is passed to the value-change listener with
 * a freshly computed value.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import R.ListValue;
import app.resources.LayoutIds;
import app.menu.ValueSet;
import app.menu.FormField;
import app.config.ConfigParser;
import app.menu.filter.Router;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class CheckBoxGroupField extends FieldView {
    /**
     * Filled in display order by setup or setListValue; getValue, setValue and setEnabled all walk
     * this list.
     */
    ArrayList<CheckItem> items = new ArrayList<>();

    public CheckBoxGroupField(Context context, FormField fieldSpec, Router settings) {
        super(context, fieldSpec, settings);
    }

    /**
     * ORs the flags of the checked boxes, e.g. boxes with flags 1 and 4 checked give 5. It also
     * stores ~5 under the mask id, so the complement marks every bit that is not set.
     */
    @Override
    public FieldValue getValue() {
        int fl = 0;
        for(CheckItem item: items){
            fl |= item.selectedFlags();
        }

        FieldValue val = new FieldValue(getField().getId(), fl);
        val.extras.put(getField().getMaskId(), ~fl);
        return val;
    }

    @Override
    public void setEnabled(boolean enabled) {
        for(CheckItem item: items){
            item.checkBox.setEnabled(enabled);
        }
    }

    /**
     * A null value leaves the boxes as they are. setChecked fires the listeners attached at build
     * time whenever a state actually changes, so applying a value also reports it.
     */
    @Override
    public void setValue(ListValue value) {
        if(value != null){
            int flags = value.getIntValue2();
            for(CheckItem item: items){
                    item.checkBox.setChecked(item.isSet(flags));
            }
        }
    }

    /**
     * Builds nothing for slot-enum value sets, which are built in setListValue once the data
     * context is available.
     */
    public void setup(ValueSet valueNode) {
        if(valueNode.getTypeValue() != ConfigParser.FieldType.SLOTENUM) {
            SparseArray<String> values = valueNode.buildValues(getField());

            // Read-only value sets give boxes consecutive bits in iteration order (1, 2, 4, …).
            // Other value sets replace this with the bit at each key, e.g. keys 0, 2 and 5 give 1,
            // 4 and 32.
            int fl = 1;
            for (int i = 0; i < values.size(); i++) {
                int key = values.keyAt(i);
                String val = values.valueAt(i);
                if (!valueNode.isReadOnlyValue())
                    fl = 1 << key;

                CheckItem item = new CheckItem(fl, val);
                fl <<= 1;
                items.add(item);
                addView(item.checkBox);

                // An empty label keeps the item and its bit but hides the box.
                if(val.isEmpty())
                    item.checkBox.setVisibility(View.GONE);

                // Recomputes the whole mask on each toggle rather than passing only this box's
                // change.
                item.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        getValueChangeListener().onValueChanged(getValue());
                    }
                });
            }
        }
    }

    @Override
    public void setListValue(ListValue data){
        super.setListValue(data);
        ValueSet valueNode = getField().getValueNode();

        // Slot-enum options come from two parallel named arrays in the data context. The TreeMap
        // orders them by key, so the boxes appear in ascending key order whatever order the arrays
        // use.
        if(valueNode.getTypeValue() == ConfigParser.FieldType.SLOTENUM){
            TreeMap<Integer, String> values = new TreeMap<Integer, String>();
            String[] names = data.getContext().findNamedEntry(valueNode.getNamesValue()).getStringArray();
            int[] keys = data.getContext().findNamedEntry(valueNode.getValuesKeyValue()).getIntArray();

            // Runs over the names, so the keys array needs at least as many entries as the names
            // array.
            for(int i = 0; i < names.length; i++){
                values.put(keys[i], names[i]);
            }

            // Assigns bits the same way as setup: consecutive bits when read-only, otherwise 1
            // shifted left by the entry's key.
            int fl = 1;
            for(Map.Entry<Integer, String> entry: values.entrySet()){
                if (!valueNode.isReadOnlyValue())
                    fl = 1 << entry.getKey();

                CheckItem item = new CheckItem(fl, entry.getValue().toString());
                fl <<= 1;
                items.add(item);
                addView(item.checkBox);

                item.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        getValueChangeListener().onValueChanged(getValue());
                    }
                });

            }
        }
    }

    /**
     * Pairs one checkbox with the single bit it stands for.
     */
    private class CheckItem {
        public int flag;
        public CheckBox checkBox;

        public CheckItem(int fl, String val) {
            Context ctx = CheckBoxGroupField.this.getContext();
            // Falls back to a plain CheckBox if the inflated layout root is not one.
            View view = inflate(ctx, LayoutIds.checkbox, null);
            if(view instanceof CheckBox)
                checkBox = (CheckBox)view;
            else
                checkBox = new CheckBox(ctx);

            checkBox.setText(val);
            flag = fl;
        }

        public boolean isSet(int value){
            return (value & flag) != 0;
        }

        public int selectedFlags() {
            return checkBox.isChecked() ? flag : 0;
        }
    }
}
