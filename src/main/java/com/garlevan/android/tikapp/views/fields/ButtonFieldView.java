/*
 * Shows a form field as a plain button whose label comes from the stored value's string form, and
 * reports a value that holds only the field's id.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.widget.Button;

import app.menu.ValueSet;
import app.menu.FormField;
import R.ListValue;
import app.menu.filter.Router;

public class ButtonFieldView extends FieldView {

  private Button button;

  public ButtonFieldView(Context fieldActivity, FormField field, Router fieldSettings) {
    super(fieldActivity, field, fieldSettings);
    this.button = new Button(fieldActivity);
    addView(this.button);
  }

  @Override
  public FieldValue getValue() {
    // No user input exists here, so the reported value carries the id alone.
    return new FieldValue(getField().getId());
  }

  @Override
  public void setEnabled(boolean enabled) {
  }

  @Override
  public void setValue(ListValue value) {
    button.setText(value.toString());
  }

  public void setup(ValueSet action) {
    button.setText("");
  }
}
