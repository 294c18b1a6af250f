/*
 * Text bitmap field shown in a 14sp monospace font that clears its error and reports its current
 * value after every edit.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;

public class MonospaceField extends TextBitmapField {
    public MonospaceField(Context context, app.menu.FormField field, app.menu.filter.Router settings) {
        super(context, field, settings);

        getEditText().setTypeface(Typeface.MONOSPACE);
        getEditText().setTextSize(14);

        setTextWatcher(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing first stops a stale validation message from staying beside newly typed
                // text. Each change then pushes getValue() to the listener.
                MonospaceField.this.setError("");
                getValueChangeListener().onValueChanged(getValue());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
    }
}
