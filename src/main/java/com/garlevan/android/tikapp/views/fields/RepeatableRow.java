/*
 * One horizontal row of a repeatable field: the wrapped FieldView fills the width beside
 * fixed-size add and remove buttons. The row takes over the field's value changes, applies them to
 * the field and then reports the parent's whole value, so an edit inside a row is seen as a change
 * of the parent. Button presses go to the parent's RowButtonListener, and enabling the row shows
 * or hides both buttons along with enabling the field.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import R.ListValue;
import app.resources.DrawableIds;

public class RepeatableRow extends LinearLayout {

    private FieldView field;
    private ImageButton addButton, removeButton;

    public RepeatableRow(Context context, final RepeatableFieldView parent,
    final FieldView field, boolean isAlias)
    {
        super(context);
        FieldView.ValueChangeListener valueChangeListener = new FieldView.ValueChangeListener() {
            @Override
            public void onValueChanged(FieldView.FieldValue value) {
                field.applyValue(value);
                parent.getValueChangeListener().onValueChanged(parent.getValue());
            }
        };
        // The field's own listener is replaced here, so its changes reach the outside only through
        // the parent's listener.
        field.setValueChangeListener(valueChangeListener);
        field.hideLabel();
        this.field = field;
        field.setGravity(Gravity.CENTER_VERTICAL);
        field.setLayoutParams(
                new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addView(field);

        addButton = new ImageButton(context);
        removeButton = new ImageButton(context);

        addButton.setImageResource(DrawableIds.addIcon);
        removeButton.setImageResource(DrawableIds.removeIcon);

        float density = getContext().getResources().getDisplayMetrics().density;
        // Converts 4 dp to pixels with rounding; at density 2.0 this is 8 px, at 1.5 it is 6 px.
        int paddingDp = (int)(4 * density + 0.5f);
        addButton.setPadding(addButton.getPaddingLeft(), paddingDp, addButton.getPaddingRight(), paddingDp);
        removeButton.setPadding(removeButton.getPaddingLeft(), paddingDp, removeButton.getPaddingRight(), paddingDp);

        // 24 dp is applied as the minimum height of the add button only, 48 px at density 2.0.
        int buttonHeightDp = (int) (24 * density + .5f);
        addButton.setMinimumHeight(buttonHeightDp);

        addButton.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f));
        removeButton.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f));

        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // RepeatableRow.this is needed because plain this here is the click listener.
                parent.getButtonListener().onAdd(RepeatableRow.this);
            }
        });
        removeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                parent.getButtonListener().onRemove(RepeatableRow.this);
            }
        });

        addView(addButton);
        addView(removeButton);

        // The initial state follows the parent's active flag, so rows of read-only aliases start
        // without buttons.
        setEnabled(parent.getActive());
    }

    public void hideRemoveButton() {
        removeButton.setVisibility(GONE);
    }

    public FieldView.FieldValue getValue() {
        return field.getValue();
    }

    public FieldView getView() {
        return field;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Both buttons share one visibility, so a disabled row shows only its field.
        if (enabled) {
            addButton.setVisibility(VISIBLE);
            removeButton.setVisibility(VISIBLE);
        } else {
            addButton.setVisibility(GONE);
            removeButton.setVisibility(GONE);
        }
        field.setEnabled(enabled);
    }

    public void setListValue(ListValue val) {
        field.setListValue(val);
    }

    public void setValue(ListValue val) {
        field.setValue(val);
    }
}
