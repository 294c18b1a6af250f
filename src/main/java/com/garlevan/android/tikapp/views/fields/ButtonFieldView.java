package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.widget.Button;

import com.garlevan.android.tikapp.views.fields.FieldModel.FieldMeta;
import com.garlevan.android.tikapp.views.fields.FieldModel.FieldSpec;
import com.garlevan.android.tikapp.views.fields.RecordModel.RecordValues;
import com.garlevan.android.tikapp.views.fields.ViewSupport.ViewContext;

/**
 * A plain button. Its value is only the field id, with no payload.
 */
public class ButtonFieldView extends FieldView {

  private Button button;

  public ButtonFieldView(Context fieldActivity, FieldSpec field, ViewContext fieldSettings) {
    super(fieldActivity, field, fieldSettings);
    this.button = new Button(fieldActivity);
    addView(this.button);
  }

  @Override
  public FieldValue getValue() {
    return new FieldValue(getField().getId());
  }

  @Override
  public void setEnabled(boolean enabled) {
  }

  @Override
  public void setValue(RecordValues value) {
    // The label is the record's text form.
    button.setText(value.toString());
  }

  public void setup(FieldMeta action) {
    button.setText("");
  }
}
