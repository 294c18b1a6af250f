/*
 * Forms a base layout for one editable form field and a factory that picks a concrete subclass
 * from the field's type, then applies its label, visibility and enabled state from the definition.
 * A view is wired either by init, which inflates the shared field layout, or by bindViews, which
 * takes views built elsewhere. One of the two must run before anything that touches the label, the
 * nested fields container or the expand button. Subclasses supply getValue, setValue and
 * setEnabled. Edits reach the bound ListValue through the value change listener, which by default
 * calls applyValue; that copies the value and its extras in and asks the list's context to update.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.codes.NovaValue;
import app.config.ConfigParser;
import app.menu.Chart;
import app.menu.ConfigGroup;
import app.menu.FormField;
import app.menu.filter.Router;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;
import R.ListValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class FieldView extends LinearLayout {

    private TextView labelView;
    private LinearLayout fieldsLayout;
    private ImageButton expandButton;
    private FormField fieldDef;
    /**
     * Starts as a placeholder built from empty definitions so isListEmpty and applyValue have an
     * object to work on before setListValue is called.
     */
    private ListValue listValue = new ListValue(new FormField(), new ConfigGroup());
    /**
     * Stays null until the first setListValue and is never replaced after that, so it always
     * reflects the first list value this view was given.
     */
    private ListValue originalListValue = null;
    /**
     * Lets show2 leave a label hidden by hideLabel hidden, while still showing one hidden only by
     * hideAll.
     */
    private boolean labelHidden = false;
    /**
     * When true, setLabel puts the new text in front of the current label instead of replacing it.
     */
    private boolean labelFixed = false;
    /**
     * An empty string means no error.
     */
    private String error = "";
    /**
     * Starts expanded; flipped by the expand button and cleared by collapse.
     */
    private boolean expanded = true;
    /**
     * Only lock sets this, and nothing here clears it.
     */
    private boolean locked = false;
    protected Router settings = new Router();

    /**
     * By default an edit is written straight back into this view's own list value;
     * setValueChangeListener swaps this out, and expand clicks then go to the replacement.
     */
    private ValueChangeListener valueChangeListener = new ValueChangeListener() {
        @Override
        public void onValueChanged(FieldValue fieldValue) {
            applyValue(fieldValue);
        }
    };

    /**
     * setSecondaryId runs before init, so an override of it sees no label or layout yet. It also
     * runs before the subclass's own field initializers, because it is called from this
     * constructor.
     */
    public FieldView(Context context, FormField def, Router settings) {
        super(context);
        this.settings = settings;
        setSecondaryId(def);
        init(context, def);
    }

    /**
     * Does not inflate anything; the caller must call bindViews or init before using the label,
     * container or any method that relies on them.
     */
    public FieldView(Context context, Router settings) {
        super(context);
        this.settings = settings;
    }

    /**
     * Passes no bundle; only the graph types make use of it.
     */
    public static FieldView create(Context context, final FormField field, ConfigParser.FieldType type, Router settings) {
        return createWithBundle(context, field, type, settings, null);
    }

    /**
     * Maps each field type to a view class and applies type-specific setup that must follow
     * construction. The shared label, visibility and enable rules at the end then run for every
     * type, default included.
     */
    public static FieldView createWithBundle (Context context, final FormField field, ConfigParser.FieldType type, Router settings, Bundle params) {
        FieldView view=null;

        switch (type) {
            // These types get an empty field whose label and container are hidden. The final
            // setLabel only sets text or hides, so it never shows them again.
            case ALIAS:
            case ABOUT:
            case DO_IT:
            case FILE:
            case FILTER:
            case INVALID:
            case TOGGLE:
            case BUTTON_SEP:
            case CONTEXTMENU:
            case GRIDCELL:
            case ENABLE:
            case COMMENT:
            case DYNAMIC:
            case STATUS_BAR:
            view = new NullField(context, field, settings);
            view.hideAll();
            break;

            case MAC_ADDR:
            view = new MacAddressField(context, field, settings);
            break;

            case MAC_NETWORK:
            view = new MacPrefixField(context, field, settings);
            break;

            case ADDRESS:
            view = new IpAddressField2(context, field, settings);
            break;

            case NET_MASK:
            view = new SubnetMaskField(context, field, settings);
            break;

            case MULTI_TRISTATE:
            view = new BitmaskField(context, field, settings);
            break;

            case MULTI_TRISTATE_ARRAY:
            view = new FlagSetField(context, field, settings);
            break;

            case DECK:
            view = new DecksField(context, field, settings);
            break;

            case VERSION:
            view = new VersionField(context, field, settings);
            break;

            case TIMEZONE:
            view = new TimeOffsetField(context, field, settings);
            break;

            case KBYTES:
            view = new KbytesField(context, field, settings);
            break;

            case NUMFLAG:
                view = new NullField(context, field, settings);
                view.hideAll();
                break;

            case NUMBER_RANGE_LIST:
                view = new NumberRangeListField(context, field, settings);
                break;

            case PREFIX:
            view = new ReadOnlyTextField(context, field, settings);
            break;

            case IP6_ADDRESS:
            view = new Ip6AddressField(context, field, settings);
            break;

            case MULTI_IP_ADDRESS:
            view = new IntArrayField(context, field, settings);
            break;

            case MULTI_IP6_ADDRESS:
            view = new ByteArrayListField(context, field, settings);
            break;

            // An enum with child fields is edited as text; otherwise the choices are loaded from
            // the field's value node.
            case ENUM:
            if (field.hasChildren()) {
                view = new EnumTextField(context, field, settings);
            } else {
                EnumField enumField = new EnumField(context, field, settings);
                enumField.setup(field.getValueNode());
                view = enumField;
            }
            break;

            case GROUP:
            ExpandableFieldView expandableFieldView = new ExpandableFieldView(context, field, settings);
            view = expandableFieldView;
            break;

            case MULTI_MAC_NETWORK:
            view = new MacPairListField(context, field, settings);
            break;

            case MULTI_NETWORK:
            view = new IntRowsField(context, field, settings);
            break;

            case MULTI_NUMBER_RANGE:
            view = new TupleListField(context, field, settings);
            break;

            case BIG_CHANGE_RATE:
            view = new ReadOnlyNumericField(context, field, settings);
            break;

            case MULTI_NUMBER:
            view = new IntArrayField2(context, field, settings);
            break;

            case MULTI_RAW:
            view = new ByteArrayField(context, field, settings);
            break;

            case MULTI_STRING:
            view = new StringArrayField(context, field, settings);
            break;

            case BIG_NUMBER:
            view = new MaxLenNumberField(context, field, settings);
            break;

            case MULTI_BIG_NUMBER:
            view = new LongArrayField(context, field, settings);
            break;

            case CHANGE_RATE:
            view = new ChangeRateField(context, field, settings);
            break;

            case SCRIPT:
            view = new MonospaceField(context, field, settings);
            break;

            case PASSWORD:
            view = new PasswordField2(context, field, settings);
            break;

            case GRID:
            view = new CompositeField(context, field, settings);
            break;

            case GRIDMULTINUMBER:
            view = new TableField(context, field, settings);
            break;

            case SECRET:
            view = new PasswordField(context, field ,settings);
            break;

            case UNIT:
            view = new UnitField(context, field, settings);
            break;

            case BIG_UNIT:
            view = new UnitNumberField(context, field, settings);
            break;

            case BIG_BYTES:
            view = new ReadOnlyTextLongField(context, field, settings);
            break;

            case BYTES:
            view = new ReadOnlyField2(context, field, settings);
            break;

            case IP_ADDRESS_AND_PORT:
            view = new IpAddressAndPortField(context, field, settings);
            break;

            case IP_ADDRESS:
            view = new IpAddressField(context, field, settings);
            break;

            case NETWORK:
            view = new NetworkField(context, field, settings);
            break;

            case NETWORK6:
            view = new Network6Field(context, field, settings);
            break;

            case NUMBERTABLE:
            view = new NumberTableField(context, field, settings);
            break;

            case MULTIBITS:
            view = new BitmaskFieldView(context, field, settings);
            break;

            case MULTI:
            view = new TupleField(context, field, settings);
            break;

            case NUMBER:
            view = new NumberField2(context, field, settings);
            break;

            case AUTOSET:
            view = new ConfirmedField(context, field, settings);
            break;

            case TUPLE:
            // The tuple's child views are built only after the tuple view exists, so they can be
            // added into its container.
            TupleFieldView tupleFieldView = new TupleFieldView(context, field, settings);
            view = tupleFieldView;
            tupleFieldView.buildTupleViews();
            break;

            case MULTI_TUPLE:
            view = new ArrayFieldView(context, field, settings);
            break;

            case FIXED_POINT:
            // The scale must come from the definition here because the constructor does not take
            // it.
            ScaledNumberField field2 = new ScaledNumberField(context, field, settings);
            view = field2;
            field2.setScale(field.getScale());
            break;

            case OBJECT_TYPE:
            view = new EditTextField(context, field, settings);
            view.setEnabled(false);
            break;

            case DATE_AND_TIME:
            view = new DateTimeField(context, field, settings);
            break;

            case CLOCK_TIME:
            view = new ClockTimeField(context, field, settings);
            break;

            case DATE:
            view = new DateField(context, field, settings);
            break;

            case CLOCK_DATE:
            view = new ClockDateField(context, field, settings);
            break;

            case BIG_DECIMAL:
            view = new NumberField(context, field, settings);
            break;

            case BIG_BIT_CHANGE_RATE:
            view = new ReadOnlyLongField(context, field, settings);
            break;

            case DECIMAL:
            view = new DecimalField2(context, field, settings);
            break;


            case BITRATE:
            view = new ReadOnlyField2(context, field, settings);
            break;

            case BIG_BITRATE:
            view = new LongField(context, field, settings);
            break;

            case AS:
            view = new DottedIdField(context, field, settings);
            break;

            case INTEGER:
            view = new IntegerField(context, field, settings);
            break;

            case RAW:
            view = new HexField(context, field, settings);
            break;


            case UNION:
            view = new DnsResolverField(context, field, settings);
            break;

            // A plain flag stays out of view, while BOOL below shows a checkbox whose text is the
            // field's name.
            case FLAG:
            view = new CheckBoxField(context, field, settings);
            view.setVisibility(GONE);
            break;

            case NUMBAR:
            view = new ChartFieldView(context, field, settings);
            break;

            case AGE:
            view = new TimeField(context, field, settings);
            break;

            case INTERVAL:
            view = new IntervalField(context, field, settings);
            break;

            case HYPERLINK:
            view = new ButtonFieldView(context, field, settings);
            break;

            case PACKET:
            view = new MonospaceTextField(context, field, settings);
            break;

            case OPT:
            view = new ExpandableFieldGroup(context, field, settings);
            break;

            case SET:
            CheckBoxGroupField checkBoxGroupField = new CheckBoxGroupField(context, field, settings);
            view = checkBoxGroupField;
            checkBoxGroupField.setup(field.getValueNode());
            break;

            case STATUS:
            view = new ReadOnlyGroupField(context, field, settings);
            break;

            case GRAPH:
            view = new GraphField(context, (Chart)field, settings, params);
            break;

            case GRAPH_BOX:
            view = new GraphGroupField(context, field, settings, params);
            break;

            case NUMBER_RANGE:
            view = new NumberRangeField(context, field, settings);
            break;

            case INTEGER_RANGE:
            view = new IntegerRangeField(context, field, settings);
            break;

            case SEPARATOR:
            view = new PlainField(context, field, settings);
            break;

            case STRING_ARRAY:
            view = new MultilineTextField(context, field, settings);
            break;

            case MULTILINE_STRING:
            view = new TextBitmapField(context, field, settings);
            break;

            case LOOKUP:
            view = new DisabledField(context, field, settings);
            break;

            case NOT:
            view = new NotField(context, field, settings);
            break;

            case STRING:
            view = new WrapperTextField(context, field, settings);
            break;

            case LABEL:
            view = new ReadOnlyField(context, field, settings);
            break;

            case BOOL:
            CheckBoxField checkBoxField = new CheckBoxField(context, field, settings);
            view = checkBoxField;
            checkBoxField.setText(field.toString());
            break;

            default:
            view = new TextBitmapField(context, field, settings);
            view.setLabel(" - TODO " + field.getType2());
            view.markLabelFixed();
            view.setEnabled(false);
            break;

        }

        // Hidden and non-public fields are taken out of the layout, and read-only aliases are
        // disabled, whatever type-specific setup did above.
        view.setLabel(field.toString());
        if (field.isHide()) {
            view.setVisibility(View.GONE);
        }
        if (field.isNonPublic()) {
            view.setVisibility(View.GONE);
        }
        if (field.isReadOnlyAlias()) {
            view.setEnabled(false);
        }
        return view;
    }

    /**
     * Uses the type recorded in the field itself.
     */
    public static FieldView createFromField(Context context, FormField field, Router settings) {
        return create(context, field, field.getType2(), settings);
    }

    @Override
    public void addView(View view) {
        fieldsLayout.addView(view);
    }

    /**
     * Unlike a tap on the expand button, this does not report the current value to the listener.
     */
    public void collapse() {
        expanded = false;
        fieldsLayout.setVisibility(View.GONE);
        expandButton.setImageResource(DrawableIds.collapsedIcon);
    }

    /**
     * Sizes this view and its container to fill the width and wrap the height. Only optional
     * fields get a click handler on the expand button, and read-only aliases never have it made
     * visible.
     */
    public void init (Context context, final FormField field) {
        setField(field); // getField returns initialized value
        inflate(context, LayoutIds.fieldView, this);

        labelView = (TextView)findViewById(ViewIds.label);
        fieldsLayout = (LinearLayout)findViewById(ViewIds.fieldsLayout);
        fieldsLayout.setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        fieldsLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        expandButton = (ImageButton) findViewById(ViewIds.expandButton);
        if (field.isOpt()) {
            if (!field.isReadOnlyAlias()) {
                expandButton.setVisibility(VISIBLE);
            }
            // Toggles the expanded state, swaps the icon and shows or hides the container. It then
            // pushes the current value through the listener, except for read-only aliases, which
            // applyValue would ignore anyway.
            expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expanded = !expanded;
                    expandButton.setImageResource(expanded ? DrawableIds.expandedIcon : DrawableIds.collapsedIcon);
                    fieldsLayout.setVisibility(expanded ? View.VISIBLE : View.GONE);

                    if (!field.isReadOnlyAlias()) {
                        valueChangeListener.onValueChanged(getValue());
                    }
                }
            });
        }
    }

    public String getError() {
        return error;
    }

    public ImageButton getExpandButton() {
        return expandButton;
    }

    public FormField getField() {
        return fieldDef;
    }

    public LinearLayout getFieldsLayout() {
        return fieldsLayout;
    }

    /**
     * Requires the label view to be bound, through init or bindViews.
     */
    public String getLabel() {
        return getLabelView().getText().toString();
    }

    public TextView getLabelView() {
        return labelView;
    }

    /**
     * Must never return null. A value left unset in the returned FieldValue is how subclasses
     * report "no value".
     */
    @NonNull
    public abstract FieldValue getValue();

    public ListValue getListValue() {
        return listValue;
    }

    protected ListValue getOriginalListValue() {
        return originalListValue;
    }

    public ValueChangeListener getValueChangeListener() {
        return valueChangeListener;
    }

    /**
     * show2 undoes this, except for a label hidden with hideLabel.
     */
    public void hideAll() {
        getLabelView().setVisibility(GONE);
        fieldsLayout.setVisibility(GONE);
    }

    public void lock() {
        locked = true;
    }

    public void hideLabel() {
        getLabelView().setVisibility(GONE);
        labelHidden = true;
    }

    /**
     * Reflects whichever list value is bound, which may still be the initial placeholder.
     */
    public boolean isListEmpty() {
        return listValue.isEmpty2();
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Returns true in the base class; UnitField checks this before parsing its text.
     */
    public boolean isParseable() {
        return true;
    }

    public void markLabelFixed() {
        labelFixed = true;
    }

    /**
     * Does nothing for read-only aliases or when the list value already matches the main value.
     * Extras are only written when the main value differs. After writing, it marks the list
     * visited and starts a context update, unless one is already in progress, so the update is not
     * started again from inside itself.
     */
    public void  applyValue(FieldValue fieldValue) {
        if (fieldDef.isReadOnlyAlias())  {
           return;
        }

        if (!listValue.matchesValue(fieldValue.value)) {
            listValue.setValue(fieldValue.value);
            // Each extra key is cast to NovaValue; any other key type throws ClassCastException.
            for (Map.Entry e : (Set<Map.Entry>) fieldValue.extras.entrySet()) {
                Object v = e.getValue();
                NovaValue id = (NovaValue) e.getKey();
                listValue.putValue(id, v);
            }

            syncListValues();

            if (!listValue.getContext().isUpdating()) {
                listValue.getContext().update();
            }
        }
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setField(FormField f) {
        this.fieldDef = f;
    }

    /**
     * An empty label hides the label view. A non-empty one sets the text but does not make a
     * hidden label visible again.
     */
    public void setLabel(String label) {
        if (label.isEmpty()) {
            getLabelView().setVisibility(GONE);
        } else {
            if (labelFixed) {
                getLabelView().setText(label + getLabel());
            } else {
                getLabelView().setText(label);
            }
        }
    }

    /**
     * A later call replaces the bound list value but leaves the first snapshot in place.
     */
    public void setListValue(ListValue v) {
        this.listValue = v;
        // keep a copy of the first value assigned
        if (originalListValue == null) {
            originalListValue = new ListValue(v.def, v.getRegistry());
            originalListValue.copyFrom(v);
        }
    }

    /**
     * An empty hook called from the three-argument constructor before init.
     */
    public void setSecondaryId(FormField def) {
    }

    public abstract void setValue(ListValue listvalue);

    @Override
    public abstract void setEnabled(boolean enabled);

    public void setValueChangeListener(ValueChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    /**
     * A way to wire a view without init; the expand button is not bound here, so getExpandButton
     * returns null and no expand handling is set up.
     */
    public void bindViews(FormField def, TextView labelView,
                           LinearLayout fieldsLayout) {
        this.fieldDef = def;
        this.labelView = labelView;
        this.fieldsLayout = fieldsLayout;
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        fieldsLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * An empty hook with no caller in this class.
     */
    public void onInit() {}

    /**
     * Marks only the list value and its direct children, not deeper descendants.
     */
    public void syncListValues() {
        listValue.setVisited(true);
        for (ListValue v : listValue.getChildren()) {
            v.setVisited(true);
        }
    }

    /**
     * Restores what hideAll hid while keeping the hideLabel choice.
     */
    public void show2() {
        if (!labelHidden) {
            getLabelView().setVisibility(VISIBLE);
        }
        fieldsLayout.setVisibility(VISIBLE);
    }

    /**
     * Carries one edit: the field id, the main value (null when unset), and extra values keyed by
     * secondary ids such as a range's high bound or an address's port.
     */
    public static class FieldValue {
        public NovaValue key = NovaValue.invalidValue();
        public Object value = null;
        public HashMap extras = new HashMap();
        public ArrayList list = new ArrayList();

        public FieldValue(NovaValue key) {
            this.key = key;
        }

        public FieldValue(NovaValue key, Object value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Looks up an extra by id. If it is absent and the requested id is invalid, it returns the
         * first extra in HashMap iteration order, which is arbitrary when there are several. It
         * returns null when extras are empty.
         */
        public Object valueFor(NovaValue v) {
            Object value = extras.get(v);
            if (value==null && v.isInvalid()) {
                Iterator<Map.Entry> it = extras.entrySet().iterator();
                if (it.hasNext()) {
                    return it.next().getValue();
                }
            }
            return value;
        }
    }

    /**
     * Called with the view's current value after an edit or an expand toggle.
     */
    public interface ValueChangeListener {
        void onValueChanged(FieldValue string);
    }
}
