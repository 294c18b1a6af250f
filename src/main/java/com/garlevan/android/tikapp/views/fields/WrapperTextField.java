/*
 * Edit-text field that adds nothing to EditTextField; its constructor only forwards the context,
 * spec and router.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import app.menu.FormField;
import app.menu.filter.Router;

public class WrapperTextField extends EditTextField {

    public WrapperTextField(Context context, FormField fieldSpec, Router settings) {
        super(context, fieldSpec, settings);
    }
}
