/*
 * Numeric edit field that reports the typed decimal multiplied by a scale factor, as an integer.
 * The scale is 1 unless setScale changes it.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.text.InputType;

import java.math.BigDecimal;

public class ScaledNumberField extends EditTextField {
    private int scale = 1;

    public ScaledNumberField(Context context, app.menu.FormField field, app.menu.filter.Router settings) {
        super(context, field, settings);
        // Number class is OR-ed into the existing input type rather than replacing it.
        getEditText().setInputType(getEditText().getInputType() | InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    public FieldView.FieldValue getValue() {
        if (getText().isEmpty())
            return new FieldView.FieldValue(getField().getId());

        // For example, "1.5" with scale 10 gives 15. intValue drops any remaining fraction toward
        // zero, so "1.25" with scale 10 gives 12. Text that is not a number throws from
        // parseDouble.
        int value  = BigDecimal.valueOf(Double.parseDouble(getText())).multiply(BigDecimal.valueOf(scale)).intValue();
        return new FieldView.FieldValue(getField().getId(), Integer.valueOf(value));
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
