/*
 * Pairs an on/off image toggle with an enum selector for one form field, placed side by side in a
 * horizontal row with both labels hidden. The toggle and the selector both report changes through
 * this view's value-change listener. A toggle report carries the enum's value plus the checked
 * flag stored in extras under the field's mask id. setValue reads the flag from the field's opt
 * id, redraws the toggle and hands the whole value to the selector.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.resources.DrawableIds;
import app.menu.FormField;
import R.ListValue;
import app.menu.filter.Router;

public class CheckableFieldView extends FieldView {

  private ImageButton toggleButton;
  private boolean checked = false;
  private EnumField valueView;

  public CheckableFieldView(Context context, FormField field, Router settings) {
    super(context, field, settings);

    getFieldsLayout().setOrientation(LinearLayout.HORIZONTAL);
    getFieldsLayout().setGravity(Gravity.CENTER_VERTICAL);

    toggleButton = new ImageButton(context);
    toggleButton.setImageResource(DrawableIds.ic_unchecked);
    // Zero width with weight 1 makes the toggle take up the row space the selector leaves free.
    toggleButton.setLayoutParams(new LinearLayout.LayoutParams(0,
            LayoutParams.WRAP_CONTENT, 1));
    toggleButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The flag flips before the listener runs, so the reported value already holds the new
        // state.
        checked = !checked;
        getValueChangeListener().onValueChanged(getValue());
        refreshToggleImage();
      }
    });

    valueView = new EnumField(context, field, this.settings);
    valueView.setup(field.getValueNode());
    // Selector changes are forwarded as the selector reports them, so they carry the enum value
    // but not the checked flag.
    valueView.setValueChangeListener(new ValueChangeListener() {
      @Override
      public void onValueChanged(FieldValue v) {
        getValueChangeListener().onValueChanged(v);
      }
    });

    addView(toggleButton);
    addView(valueView);

    getLabelView().setVisibility(View.GONE);
    valueView.getLabelView().setVisibility(View.GONE);
  }

  @Override
  public FieldValue getValue() {
    FieldValue value = new FieldValue(getField().getId(), valueView.getValue().value);
    // The flag is written under the mask id here but read back from the opt id in setValue.
    value.extras.put(getField().getMaskId(), checked);
    return value;
  }

  @Override
  public void setEnabled(boolean enabled) {
    toggleButton.setEnabled(enabled);
    valueView.setEnabled(enabled);
  }

  @Override
  public void setListValue(ListValue value) {
    super.setListValue(value);
  }

  @Override
  public void setValue(ListValue value) {
    if (value == null) {
      this.checked = false;
      return;
    }
    this.checked = value.getBoolean(getField().getOptId());
    refreshToggleImage();
    valueView.setValue(value);
  }

  public void refreshToggleImage() {
    if (checked) {
      toggleButton.setImageResource(DrawableIds.ic_checked);
    } else {
      toggleButton.setImageResource(DrawableIds.ic_unchecked);
    }
  }
}
