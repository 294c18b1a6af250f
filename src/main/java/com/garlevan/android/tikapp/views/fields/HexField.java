/*
 * Edit field for hex strings. Its regex accepts only whole byte pairs, so "0aFF" passes but "abc"
 * does not. getValue converts the text to bytes, and empty text gives a value with only the field
 * id.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import app.network.AddressUtils;

public class HexField extends EditTextField {

    public HexField(Context context, app.menu.FormField field, app.menu.filter.Router settings) {
        super(context, field, settings);
    }

    @Override
    public String getRegexp() {
        return "([0-9A-Fa-f][0-9A-Fa-f])*";
    }

    @Override
    public FieldView.FieldValue getValue() {
        if (getText().isEmpty())
            return new FieldView.FieldValue(getField().getId());

        byte[] bytes = AddressUtils.hexToBytes(getText());
        return new FieldView.FieldValue(getField().getId(), bytes);
    }
}
