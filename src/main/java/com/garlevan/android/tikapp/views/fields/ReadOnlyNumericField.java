package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import androidx.annotation.NonNull;

import model.FieldSpec;
import ui.ViewContext;

public class ReadOnlyNumericField extends NumberField
{
    public ReadOnlyNumericField(@NonNull Context context, FieldSpec spec, ViewContext viewContext)
    {
        super(context, spec, viewContext);
        setEnabled(false);
    }

  /**
   * The argument is ignored, so this field always stays disabled.
   */
  @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(false);
    }
}
