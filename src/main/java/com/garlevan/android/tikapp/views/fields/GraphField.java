/*
 * Builds an MPAndroidChart line chart with one data set per chart annotation. It fills the chart
 * either from a packed integer array, when the chart has a model, or from one named value per
 * series otherwise. The data-set index returned when a series is added is kept in SeriesInfo and
 * used both to append entries and to read values back for the tap label. A unit spec, found from
 * an annotation or taken from the first looked-up value's definition, drives formatValue, which
 * formats both the axis labels and the tap label. Points added in the same round share one x, and
 * the view scrolls to the newest point.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.TextView;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import R.ListValue;
import app.resources.AttrIds;
import app.menu.FormField;
import app.menu.Chart;
import app.menu.filter.Router;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Line chart field that plots one series per annotation of its Chart. Tapping a point shows
 * every series' value at that x in a small label above the chart.
 */
public class GraphField extends FieldView {

    /**
     * Series colors are picked by data-set index modulo the array length, so a seventh series
     * reuses the first color.
     */
    static int CHART_COLORS[] = {0xff2196f3, 0xfff44336, 0xff9c27b0, 0xff4caf50, 0xff00bcd4, 0xffffc107};
    private com.github.mikephil.charting.charts.LineChart chart;
    private ArrayList<SeriesInfo> series = new ArrayList<>();
    /**
     * Stays null until findUnit or the first non-model setValue sets it; while null, formatValue
     * prints the raw float.
     */
    private FormField unit = null;
    /**
     * Number of x positions kept in view. The model path of setValue recomputes it, and addEntry
     * pins both the minimum and maximum visible range to it.
     */
    private int visibleRange = 120;
    private int chartHeightDp = 150;
    private TextView label = null;

    public GraphField(Context context, Chart fieldSpec, Router settings, Bundle state) {
        super(context, fieldSpec, settings);

        chart = new com.github.mikephil.charting.charts.LineChart(context);
        label = new TextView(context);
        label.setTextSize(10);
        label.setText("");
        label.setVisibility(GONE);

        // Converts dp to pixels with rounding, e.g. 150 dp at density 2.0 gives 300.5 and then 300
        // px.
        int chartHeight = (int) (chartHeightDp * context.getResources().getDisplayMetrics().density + 0.5f);
        TypedValue typedValue = new TypedValue();

        int attrColor = AttrIds.graphColor;
        // A "color" int in the saved state replaces the default theme attribute used for chart
        // text colors.
        if (state != null)
            attrColor = state.getInt("color", attrColor);
        context.getTheme().resolveAttribute(attrColor, typedValue, true);
        int colorAccent = typedValue.data;

        chart.setDrawGridBackground(false);

        Description desc = new Description();
        desc.setText("");
        desc.setTextColor(colorAccent);
        chart.setDescription(desc);
        // The data object must exist before addSeries runs below, since addSeries adds data sets
        // to it and returns index 0 when it is null.
        chart.setData(new LineData());
        chart.invalidate();

        chart.getXAxis().setDrawLabels(false);

        chart.getAxisRight().setEnabled(false);

        chart.getAxisLeft().setLabelCount(5, false);
        chart.getAxisLeft().setAxisMinimum(0);
        chart.getAxisLeft().setGranularity(1f);
        chart.getAxisLeft().setTextColor(colorAccent);
        chart.getAxisRight().setTextColor(colorAccent);
        chart.getXAxis().setTextColor(colorAccent);
        chart.getLegend().setTextColor(colorAccent);

        // Shows the y value that each series has at the tapped x. Only the first entry found at
        // that x is used, and series with no point there are skipped.
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener(){
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                float x = e.getX();
                LineData data = (LineData) chart.getData();
                String result = "";
                for(SeriesInfo entry: series){
                    IDataSet seriesData = (ILineDataSet) data.getDataSetByIndex(entry.colorIndex);
                    List values = seriesData.getEntriesForXValue(x);
                    if (values.isEmpty())
                        continue;
                    result += entry.title + ": " + formatValue(((Entry) values.get(0)).getY()) + "  ";
                }
                label.setText(result);
                label.setVisibility(VISIBLE);
            }

            @Override
            public void onNothingSelected() {
                label.setVisibility(GONE);
            }
        });

        // The index returned by addSeries is the series' data-set index, which addEntry and the
        // tap listener use to reach the same data set.
        ArrayList<Chart.Annotation> annotations = fieldSpec.getAnnotations();
        for (Chart.Annotation ann : annotations) {
            int colorIndex = addSeries(ann.getName());
            SeriesInfo nfo = new SeriesInfo();
            nfo.colorIndex = colorIndex;
            nfo.path = ann.getValue();
            nfo.unitName = ann.getTime();
            nfo.title = ann.getName();
            series.add(nfo);
        }

        chart.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return formatValue(value);
            }
        });

        // Runs after the formatter is attached; the formatter reads unit each time it is called,
        // so a unit found now or later is still applied.
        findUnit();

        chart.setMinimumHeight(chartHeight);
        chart.setPinchZoom(true);
        chart.setDoubleTapToZoomEnabled(false);

        // The label is added before the chart, so it sits above the chart in this view.
        addView(label);
        addView(chart);
    }

    /**
     * Uses the first annotation whose value text contains a type key. The letters after the first
     * colon become the unit type name, e.g. a value {"type":"bitrate"} yields bitrate. If no
     * annotation matches, unit stays null.
     */
    public void findUnit(){
        if(unit != null)
            return;

        ArrayList<Chart.Annotation> annotations = ((Chart) getField()).getAnnotations();

        for (Chart.Annotation ann : annotations) {
            if(ann.getValue().contains("type\":")){
                String[] parts = ann.getValue().split(":");
                if(parts.length > 1){
                    String unitName = parts[1].replaceAll("[^A-Za-z]+", "");
                    unit = new FormField().setTypeByName(unitName);
                    return;
                }
            }
        }
    }

    public Chart getGraph() {
        return (Chart) getField();
    }

    @Override
    public FieldValue getValue() {
        return new FieldValue(getField().getId());
    }

    /**
     * Bitrates are scaled by 1024: e.g. 3,000,000 is over 1024×1024, so it is divided to about
     * 2.86 and printed as "3 Mbps". A child spec with bitrate type takes precedence over the
     * unit's own type. Other units print as a rounded whole number followed by the unit's postfix,
     * and with no unit the raw float is printed.
     */
    private String formatValue(float value){
         if(unit != null){
             for(FormField spec: unit.getChildren()){
                 if(spec.getType2().isBitrate()) {
                     if (value > 1024 * 1024) {
                         return new DecimalFormat("# Mbps").format(value / 1024 / 1024);
                     }
                     if (value > 1024){
                            return new DecimalFormat("# kbps").format(value / 1024);
                     }
                     return new DecimalFormat("# bps").format(value);
                 }
             }
             if(unit.getType2().isBitrate()){
                 if (value > 1024 * 1024) {
                     return new DecimalFormat("# Mbps").format(value / 1024 / 1024);
                 }
                 if (value > 1024){
                     return new DecimalFormat("# kbps").format(value / 1024);
                 }
                 return new DecimalFormat("# bps").format(value);
             }
             else
                 return new DecimalFormat("#").format(value) + " " + unit.getPostfix();
         }
         else
            return Float.toString(value);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Graph field doesn't support user input
    }

    @Override
    public void setValue(ListValue value) {
        // Model data is a flat int array of records, each holding one slot value followed by one
        // value per series. With 2 series and 9 ints, that is 3 records of 3 ints, so visibleRange
        // becomes 9 / 3 = 3.
        if(getGraph().hasModel()){
            int[] values = value.getIntArray();
            int seriesCount = series.size();

            visibleRange = values.length / (seriesCount + 1);
            chart.setVisibleXRangeMaximum(visibleRange);

            // Each record is a leading slot followed by one value per series
            int next;
            for(int i = 0; i < values.length; i = next){
                next = i + 1;
                for(SeriesInfo nfo: series){
                    // A short final record adds points only for the series that still have values
                    // left.
                    if(values.length > next) {
                        addEntry(nfo, i, (float) values[next]);
                        next++;
                    }
                }
            }
        }
        else {
            for (SeriesInfo nfo : series) {
                // Without a model, each series reads one current value by its path, and each call
                // adds one point per series.
                ListValue valueNode = value.getContext().findNamedValued(nfo.path, getField().getMapTab());

                // The first value's definition becomes the unit, so later values are formatted the
                // same way.
                if (unit == null)
                    unit = valueNode.getDef();

                int colorIndex = -1;
                if (!nfo.unitName.isEmpty()) {
                    colorIndex = value.getContext().findNamedEntry(nfo.unitName).getInt();
                }

                float seriesValue = valueNode.getNumber().floatValue();

                // Byte counts shown as a bitrate are turned into bits, e.g. 1000 becomes 8000,
                // which prints as "8 kbps".
                if(unit.getType2().isBytes() && unit.getType2().isBitrate())
                    seriesValue *= 8;

                addEntry(nfo, colorIndex, seriesValue);
            }
        }
    }

    /**
     * Creates an empty, unfilled line data set with no circles or value labels, colored by its
     * position. It returns the set's index within the chart data.
     */
    private int addSeries(String name){
        LineData chartData = (LineData) chart.getData();
        int colorIndex = 0;
        if (chartData != null) {
            colorIndex = chartData.getDataSetCount();
            ArrayList<Entry> values = new ArrayList<>();

            LineDataSet set = new LineDataSet(values, name);

            set.setLineWidth(1.5f);
            set.setDrawCircles(false);
            set.setCircleRadius(1.2f);
            set.setCircleColor(0xff555555);
            int color = CHART_COLORS[colorIndex % CHART_COLORS.length];

            set.setDrawFilled(false);
            set.setDrawValues(false);
            set.setColor(color);

            chartData.addDataSet(set);

            chart.notifyDataSetChanged();
            chart.invalidate();
            colorIndex = chartData.getIndexOfDataSet(set);
        }
        return colorIndex;
    }

    /**
     * The x value is total entries divided by data-set count, so series filled round by round
     * share one x. With 2 sets of 3 entries, the first new point gets x = 6 / 2 = 3, and the
     * second gets x = 7 / 2 = 3 as well.
     */
    private void addEntry(SeriesInfo nfo, int colorIndex, float value){
        LineData data = (LineData) chart.getData();
        if(data != null){
            int x = 0;

            if(data.getDataSetCount() > 0)
                x = data.getEntryCount() / data.getDataSetCount();

            data.addEntry(new Entry(x, value), nfo.colorIndex);

            chart.notifyDataSetChanged();
            chart.setVisibleXRangeMaximum(visibleRange);
            chart.setVisibleXRangeMinimum(visibleRange);

            // Scrolls the chart to the point just added.
            chart.moveViewTo(x, value, YAxis.AxisDependency.LEFT);
        }
    }

    /**
     * path names the value looked up in non-model mode, unitName names an integer entry, title
     * labels the series in the tap label, and colorIndex is the data-set index.
     */
    private class SeriesInfo{
        public String path = "";
        public String unitName = "";
        public String title = "";
        public int colorIndex = 0;
    }

}
