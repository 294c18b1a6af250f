package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.widget.TextView;

import data.RecordValues;
import schema.FieldSpec;
import ui.ViewContext;

public class ReadOnlyTextField extends FieldView {

    private TextView textView;

    public ReadOnlyTextField(Context context, FieldSpec field, ViewContext ctx) {
        super(context, field, ctx);


        textView = new TextView(context);
        // The text view is added to this view directly, not to the fields layout. With the label
        // hidden, only the text shows.
        addView(textView);
        hideLabel();
    }

    @Override
    public FieldValue getValue() {
        return new FieldValue(getField().getId());
    }

    @Override
    public void setEnabled(boolean active) {

    }

    @Override
    public void setValue(RecordValues value) {
        // Shows the record's string form exactly as it is; no parsing or formatting is applied.
        textView.setText(value.toString());
    }
}
