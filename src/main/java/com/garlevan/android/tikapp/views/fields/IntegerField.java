/*
 * Number field for signed whole numbers: the keyboard allows a minus sign, and unless numericOnly
 * is set, "-42" matches the pattern below while "4.2" does not.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.text.InputType;

import app.menu.FormField;
import app.menu.filter.Router;

public class IntegerField extends NumberField2 {

  public IntegerField(Context context, FormField field, Router settings) {
    super(context, field, settings);
    getEditText().setInputType(getEditText().getInputType()
            | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
  }

  @Override
  public String getRegexp() {
    if (numericOnly) {
      return super.getRegexp();
    }
    return "-?[\\d]+";
  }
}
