/*
 * Builds one GraphField per child spec and labels each with the child's name. Every graph gets the
 * same saved state, so a saved color applies to all of them. setValue passes the same ListValue
 * unchanged to every graph, and each graph reads from it the series it needs. The group's own
 * value carries only its id, and setEnabled does nothing.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.os.Bundle;

import R.ListValue;
import app.menu.FormField;
import app.menu.Chart;
import app.menu.filter.Router;

import java.util.ArrayList;

/**
 * Shows one GraphField per child spec. Every child must be a Chart, or the cast throws
 * ClassCastException.
 */
public class GraphGroupField extends FieldView {

    private ArrayList<GraphField> graphs = new ArrayList<>();

    public GraphGroupField(Context context, FormField field, Router settings, Bundle state) {
        super(context, field, settings);
        addGraphs(field, state);
    }

    @Override
    public FieldValue getValue() {
        return new FieldValue(getField().getId());
    }

    @Override
    public void setEnabled(boolean enabled) {

    }

    @Override
    public void setValue(ListValue value) {
        for (GraphField graph : graphs)
            graph.setValue(value);
    }

    public void addGraphs(FormField field, Bundle state) {
        // Runs before the graphs are created and added.
        init(getContext(), field);
        ArrayList<FormField> children = field.getChildren();
        for (FormField gr_ : children) {
            Chart gr = (Chart) gr_;
            GraphField graph = new GraphField(getContext(), gr, settings, state);
            graph.setLabel(gr.getName());
            addView(graph);

            graphs.add(graph);
        }
    }

}
