package com.garlevan.android.tikapp.views.fields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.codes.NovaValue;
import app.config.ConfigParser.FieldType;
import app.menu.ConfigGroup;
import app.menu.FormField;
import app.menu.filter.Router;
import R.ListValue;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A NUMBAR field of a definition is drawn as a chart of the values it is shown. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChartFieldViewTest {

    private static LineChart findChart(View view) {
        if (view instanceof LineChart) return (LineChart) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                LineChart chart = findChart(group.getChildAt(i));
                if (chart != null) return chart;
            }
        }
        return null;
    }

    @Test
    public void numbarShowsItsValuesOnAChart() {
        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        // a load in tenths, drawn on a 0 to 100 axis
        FormField field = new FormField("cpu-load").setType(FieldType.NUMBAR).withId(new NovaValue.U32Value(5))
                .withMax(1000).withScale(10);
        FieldView view = FieldView.createFromField(context, field, new Router());
        assertTrue(view instanceof ChartFieldView);

        ListValue value = new ListValue(field, new ConfigGroup());
        value.setValue(70);
        view.setValue(value);
        value.setValue(75);
        view.setValue(value);

        LineChart chart = findChart(view);
        Entry last = chart.getData().getDataSets().get(0).getEntries().get(1);
        assertEquals(1f, last.getX(), 0f);
        assertEquals(7.5f, last.getY(), 0f);
    }
}
