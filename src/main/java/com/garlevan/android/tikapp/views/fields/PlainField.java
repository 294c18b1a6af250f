/*
 * NullField subclass with no behaviour of its own; it only forwards the constructor arguments.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

public class PlainField extends NullField {
    public PlainField(Context context, app.menu.FormField field, app.menu.filter.Router settings) {
        super(context, field, settings);
    }
}
