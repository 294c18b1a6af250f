/*
 * Text field that either edits several lines or, for read-only alias specs, shows the value in a
 * separate text view. When editing, the field gets the multi-line input flag, scrolls, and is
 * capped at 20 visible lines. getValue returns the text as an array with one string per line.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import R.ListValue;
import app.resources.ViewIds;
import app.menu.FormField;
import app.menu.filter.Router;

public class MultilineTextField extends TextBitmapField {

    private TextView readOnlyView;

    public MultilineTextField(Context context, FormField field, Router settings) {
        super(context, field, settings);
        // The read-only branch hides the editor and shows the layout's readOnlyText view; setValue
        // depends on this view being set in that branch.
        if (field.isReadOnlyAlias()) {
            getEditText().setVisibility(View.GONE);
            readOnlyView = (TextView) findViewById(ViewIds.readOnlyText);
            readOnlyView.setVisibility(View.VISIBLE);
        } else {
            getEditText().setInputType(getEditText().getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            getEditText().setSingleLine(false);
            getEditText().setMovementMethod(new ScrollingMovementMethod());
            getEditText().setMaxLines(20);
        }
    }

    /**
     * Splits on newlines, so "a\nb\n" gives ["a", "b"] because String.split drops trailing empty
     * strings.
     */
    @Override
    public FieldValue getValue() {
        String[] val = getText().split("\n");
        return new FieldValue(getField().getId(), val);
    }

    @Override
    public void setValue(ListValue value) {
        // Read-only fields show the value's toString form instead of going through the parent's
        // setValue.
        if (getField().isReadOnlyAlias())
            readOnlyView.setText(value.toString());
        else
            super.setValue(value);
    }
}
