/*
 * Form field for picking one value from an enumeration, shown in one of three modes fixed in the
 * constructor: a radio group, a read-only text, or a spinner. setup fills the choices from a value
 * set. In spinner mode it must run before setValue, which uses the adapter that setup creates.
 * selectedId is shared: setValue and the radio listener write it, while reloadOptions and getValue
 * read it to restore or report the choice. The static queryEnumValues asks the router for enum
 * values and fills a target value set from the reply.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;

import app.adapter.EntryAdapter;
import app.adapter.KeyedText;
import app.codes.NovaValue;
import app.menu.message.Message;
import app.menu.message.PendingRequest;
import app.queue.RouterConnection;

import com.garlevan.android.tikapp.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class EnumField extends FieldView {
    /**
     * Exists only for editable non-radio fields; textView exists only for read-only alias fields.
     */
    private Spinner spinner;
    private TextView textView;
    private EntryAdapter optionAdapter;
    /**
     * Ensures the filter-based narrowing of spinner options in setValue runs at most once.
     */
    private boolean optionsLoaded = false;

    private RadioGroup radioGroup;
    private boolean radioMode = false;

    /**
     * Key of the current choice; 0 stands for no choice.
     */
    private int selectedId = 0;

    /**
     * Radio button that carries the option key, so the checked listener and setValue can map a
     * button back to its enum key.
     */
    private class RadioOption extends AppCompatRadioButton {
        private int optionId = 0;

        public RadioOption(Context context) {
            super(context);
        }

        public int getOptionId() {
            return optionId;
        }

        public void setOptionId(int optionId) {
            this.optionId = optionId;
        }
    }

    /**
     * Only QUERYENUM sources are handled. Each request field comes from the session: an entry with
     * an empty name sends the session's count value, any other sends the raw value of the named
     * session entry. Replies are parsed asynchronously. For a U32-array value type, each number
     * becomes both key and label in target, so [3, 7] adds 3→"3" and 7→"7". Afterwards
     * source.resolve() and clearListeners() run.
     */
    public static void queryEnumValues(final R.ConfigSession session, final app.menu.ValueSet source, final app.menu.ValueSet target) {
        if (source == null || source.getTypeValue() != app.config.ConfigParser.FieldType.QUERYENUM)
            return;

        final RouterConnection handler = app.config.ConfigParser.handler;

        final int[] path = source.getPathValue();
        final NovaValue valueType = source.getValuesId();
        final int cmd =  source.getCmd();

        final Message request = new Message(true, cmd, path);
        for (app.menu.ValueSet.NamedValue v: source.getEntriesValue()) {
            if (v.getValueName().isEmpty()) {
                request.setField(v.getValueId(), session.getCountValue());
                continue;
            }
            R.ListValue value = session.findNamedEntry(v.getValueName());
            request.setField(v.getValueId(), value.getRawValue());
        }

        PendingRequest pr = new PendingRequest(request);
        pr.setCallback(new PendingRequest.Callback() {
            @Override
            public void onMessage(Message response) {
                if (response.hasIdentity())
                    return;

                List<Integer> values = new ArrayList<>();

                // Defaults to empty, so a reply of another value type adds nothing but still
                // resolves the source.
                int[] valueList = {};
                if (valueType.isU32Array()) {
                    valueList = (int[]) response.findField(valueType).getValue();
                }
                for (int i = 0; i < valueList.length; i++) {
                    target.putValue(valueList[i], Integer.toString(valueList[i]));
                }

                source.resolve();
                source.clearListeners();
            }
        });
        handler.sendHandler(pr);
    }
    public EnumField(Context context, app.menu.FormField field, app.menu.filter.Router settings) {
        super(context, field, settings);

        // Radio mode returns early and creates neither spinner nor textView, so later code checks
        // radioMode before touching them.
        if (field.isRadio()) {
            radioMode = true;
            radioGroup = new RadioGroup(context);
            addView(radioGroup);
            return;
        }

        if (field.isReadOnlyAlias()) {
            textView = new TextView(context);
            // Six density-independent pixels of left padding, scaled to device pixels by the
            // screen density.
            textView.setPadding((int) (6 * MainActivity.Companion.getDensity()), 0, 0, 0);
            addView(textView);
        }
        else {
            spinner = new Spinner(context);
            addView(spinner);
        }
    }

    /**
     * Rebuilds values from the field's value node, merges a clone of them into the adapter, sorts
     * by label and reselects the entry whose key equals selectedId. optionAdapter is only created
     * in spinner-mode setup, so radio and read-only fields skip all of this.
     */
    public void reloadOptions() {
        if (optionAdapter != null && getField().getValueNode() != null) {
            final SparseArray<String> values = getField().getValueNode().buildValues(getField());
            final SparseArray<String> newOptions = values.clone();

            optionAdapter.mergeEntries(newOptions);
            optionAdapter.sortByText();
            optionAdapter.notifyDataSetChanged();
            if (!isListEmpty()) {
                for (int i = 0; i < optionAdapter.getCount(); i++) {
                    if (optionAdapter.getItem(i).getKey() == selectedId) {
                        spinner.setSelection(i);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public FieldView.FieldValue getValue() {
        // A collapsed field reports 0 whatever is selected.
        if (!isExpanded()) {
            return new FieldView.FieldValue(getField().getId(), Integer.valueOf(0));
        }
        else if (spinner != null) {
            final KeyedText selected = (KeyedText)spinner.getSelectedItem();
            // No selected item is treated as key 0.
            int selectedChoice = selected != null ? selected.getKey() : 0;
            if (selectedChoice == 0 && getField().isOpt())
                return new FieldView.FieldValue(getField().getId(), Integer.valueOf(0));
            else
                return new FieldView.FieldValue(getField().getId(), Integer.valueOf(selectedChoice));
        }
        else {
            // Radio mode reports the stored selectedId; a read-only field reports 0.
            if (radioMode)
                return new FieldView.FieldValue(getField().getId(), Integer.valueOf(selectedId));
            else
                return new FieldView.FieldValue(getField().getId(), Integer.valueOf(0));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (radioMode) {
            radioGroup.setEnabled(enabled);
            return;
        }
        // Read-only fields have no spinner to enable.
        if (!getField().isReadOnlyAlias()) {
            spinner.setEnabled(enabled);
        }
    }

    @Override
    public void setValue(R.ListValue value) {
        // An empty value collapses an optional field; a required field goes on and selects the
        // value's integer.
        if (value.toString().isEmpty() || value.getRawValue() == null) {
            if (getField().isOpt()) {
                collapse();
                return;
            }
        }

        // Stored before reloadOptions so the rebuilt spinner reselects this key.
        selectedId = value.getInt();
        reloadOptions();

        if (radioMode) {
            // Checks the first button whose key matches. Checking fires its listener, which also
            // reports the value.
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                RadioOption option = (RadioOption) radioGroup.getChildAt(i);
                if (option.getOptionId() == selectedId) {
                    option.setChecked(true);
                    break;
                }
            }
        }
        else {
            if (getField().isReadOnlyAlias()) {
                textView.setText(value.toString());
            } else {
                // Spinner updates are skipped when the raw value is null or equal to getValue().
                if (value.getRawValue() != null && !value.getRawValue().equals(getValue())) {
                    if (getField().getValueNode() != null) {
                        // On the first call with a context, a value node that has filters narrows
                        // the adapter to the options whose predicate matches, keyed by priority
                        // and keeping the labels the adapter already had. For example, previous
                        // {1:"a", 2:"b", 3:"c"} with matching filters of priority 1 and 3 leaves
                        // {1:"a", 3:"c"}.
                        if (!optionsLoaded && value.getContext() != null) {

                            if (!getField().getValueNode().getFiltersValue().isEmpty()) {
                                SparseArray<String> previous = optionAdapter.toSparseArray();
                                optionAdapter.clear();

                                for (app.menu.ValueSet.ValueSetOptions o : getField().getValueNode().getFiltersValue()) {
                                    Boolean check = o.getPredicate().matchesItem(settings, getField(), value.getContext());
                                    if (check) {
                                        String previousMatch = previous.get(o.getPriority());
                                        optionAdapter.addItem(o.getPriority(), previousMatch);
                                    }
                                }
                            }
                            optionsLoaded = true;
                        }
                        int count = optionAdapter.getCount();
                        // This local shadows the selectedId field. Boolean true becomes 1, false
                        // becomes 0, and null becomes 0.
                        Object selectedId = value.getRawValue();
                        if (selectedId instanceof Boolean) {
                            selectedId = (Boolean)selectedId ? 1 : 0;
                        }
                        if (selectedId == null) {
                            selectedId = 0;
                        }
                        // String raw values are matched against option labels; any other value is
                        // treated as a Number and matched against option keys.
                        if (selectedId instanceof String) {
                            for (int i = 0; i < count; i++) {
                                if (value.toString().equals(optionAdapter.getItem(i).getValue())) {
                                    spinner.setSelection(i);
                                    return;
                                }
                            }
                        }
                        else {
                            for (int i = 0; i < count; i++) {
                                if (optionAdapter.getItem(i).getKey() == ((Number) selectedId).intValue()) {
                                    spinner.setSelection(i);
                                    return;
                                }
                            }
                        }
                        // When no option matched but the spinner shows a non-zero key, that key is
                        // written back into value, so the stored value follows the visible choice.
                        if (getValue().value != null && ((Integer) getValue().value).intValue() != 0) {
                            value.setValue(getValue().value);
                        }
                    }
                }
            }
        }
    }

    /**
     * In radio mode, one button is added per non-empty label, in the SparseArray's ascending key
     * order. Read-only fields and a null meta get nothing. Otherwise the spinner adapter is
     * filled, then sorted by label.
     */
    public void setup(app.menu.ValueSet meta) {
        if (radioMode) {
            SparseArray<String> values = meta.buildValues(getField());

            for (int i = 0; i < values.size(); i++) {
                final int id = values.keyAt(i);
                final String label = values.valueAt(i);

                if (label.isEmpty())
                    continue;

                RadioOption option = new RadioOption(getContext());
                option.setText(label);
                option.setOptionId(id);

                radioGroup.addView(option);
                // Only the checked transition is handled, so the button the group unchecks does
                // not report a change.
                option.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            RadioOption selectedOption = (RadioOption)buttonView;
                            selectedId = selectedOption.getOptionId();
                            getValueChangeListener().onValueChanged(new FieldView.FieldValue(getField().getId(), Integer.valueOf(selectedId)));
                        }
                    }
                });
            }

            return;
        }
        if (getField().isReadOnlyAlias() || meta == null) {
            return;
        }

        optionAdapter = new EntryAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item);
        SparseArray<String> values = meta.buildValues(getField());
        for (int i = 0; i < values.size(); i++) {
            int id = values.keyAt(i);
            String label = values.valueAt(i);
            optionAdapter.addItem(id, label);
        }
        // The adapter is attached before sorting; notifyDataSetChanged makes the spinner redraw in
        // sorted order.
        spinner.setAdapter(optionAdapter);
        optionAdapter.sortByText();
        optionAdapter.notifyDataSetChanged();

        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner also reports its initial selection after layout, so this can fire
                // without user action; the key comes from the adapter at that position.
                FieldView.FieldValue value = new FieldView.FieldValue(getField().getId(), Integer.valueOf(optionAdapter.getItem(position).getKey()));
                getValueChangeListener().onValueChanged(value);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        spinner.setOnItemSelectedListener(listener);
    }

    @Override
    public void onInit() {
        // Re-syncs the options and the choice when the field initialises.
        reloadOptions();
    }
}
