/*
 * Shows a form field's numeric readings as a scrolling line chart, with dashed horizontal limit
 * lines built from the field's color thresholds. The constructor configures the chart once and
 * attaches the single data set. setValue then appends one entry per reading to that same data set
 * and scrolls to it. Threshold positions and readings are both shifted by the field's min and
 * divided by its scale, so they share one y axis.
 */
package com.garlevan.android.tikapp.views.fields

import android.content.Context
import android.util.TypedValue
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import R.ListValue
import app.resources.AttrIds
import app.menu.filter.Router
import app.menu.Style
import app.menu.FormField
import java.util.ArrayList

class ChartFieldView(context: Context, field: FormField, mgr: Router) :
    FieldView(context, field, mgr) {

    companion object {
        /**
         * Width, in x units, of the window the chart shows. Each reading takes one x step, so this
         * is also how many of the latest readings stay in view.
         */
        private val visibleRange = 120f
    }

    private val chart: LineChart = LineChart(context)
    private val entries = ArrayList<Entry>()
    private val dataSet = LineDataSet(entries, field.getName())

    init {
        configureChart()
        addView(chart)
    }

    private fun configureChart() {
        // Converts 120 dp to pixels and rounds: at density 2.0, 120*2+0.5 gives 240.
        val chartHeight: Int = (120 * context.resources.displayMetrics.density + 0.5f).toInt()
        val value = TypedValue()
        context.theme.resolveAttribute(AttrIds.text_color, value, true)
        val chartText:Int = value.data

        chart.setDrawGridBackground(false)
        val description: Description = Description()
        description.setText("")
        description.setTextColor(chartText)
        chart.setDescription(description)
        chart.setData(LineData())
        chart.invalidate()
        val yAxisL: YAxis = chart.getAxisLeft()
        chart.getXAxis().setDrawLabels(false)
        chart.getAxisRight().setEnabled(false)
        yAxisL.setLabelCount(5, false)

        // Uses the same mapping that setValue uses for readings, so min 0, max 100 and scale 1 put
        // the top of the axis at 100.
        yAxisL.setAxisMaximum((field.getMax().toFloat() - field.getMin()) / field.getScale())

        yAxisL.setGranularity(1f)
        yAxisL.setSpaceTop(10f)

        var limitLine: LimitLine
        var pos: Long
        // Thresholds are sorted by ascending timestamp so that each pair below holds neighbours.
        val pl = field.getColors().sortedWith(EntryComparator())

        // each line sits at the previous threshold's value and takes the next one's caption and color
        var i = 1
        // Example: thresholds at 0, 60 ("warn") and 80 ("crit"), with min 0 and scale 1, give a
        // line at 0 captioned warn and a line at 60 captioned crit. The first entry's caption and
        // color are never drawn, and fewer than two thresholds draw no lines.
        while (i < pl.size) {
            val previous = pl.get(i - 1)
            val current = pl.get(i)

            pos = previous.timestamp
            // Positions at or above this bound are drawn at the field's min, which maps to 0 on
            // the axis.
            if (pos >= 4294967295L) {
                pos = (field.getMin()).toLong()
            }
            limitLine = LimitLine(((pos - field.getMin()) / field.getScale()).toFloat(), current.caption)
            limitLine.setLineWidth(1f)

            // Drops '#' and parses the rest as hexadecimal. Text that is not hex makes parseInt
            // throw NumberFormatException.
            limitLine.setLineColor(Integer.parseInt(current.color.replace("#", ""), 16) or -16777216)

            limitLine.setTextColor(chartText)
            limitLine.enableDashedLine(10f, 10f, 0f)
            limitLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP)
            limitLine.setTextSize(10f)
            yAxisL.addLimitLine(limitLine)
            i++
        }

        chart.getAxisLeft().setTextColor(chartText)
        chart.getAxisRight().setTextColor(chartText)
        chart.getXAxis().setTextColor(chartText)
        chart.getLegend().setTextColor(chartText)
        chart.setMinimumHeight(chartHeight)
        chart.setPinchZoom(false)
        chart.setScaleEnabled(false)
        chart.setTouchEnabled(false)
        chart.setDoubleTapToZoomEnabled(false)
        // limit the number of visible entries
        chart.setVisibleXRangeMaximum(visibleRange)
        chart.setVisibleXRangeMinimum(visibleRange)
        val chartData: LineData? = chart.getData()
        if (chartData != null) {
            dataSet.setLineWidth(1.5f)
            dataSet.setDrawCircles(false)
            dataSet.setCircleRadius(1.2f)
            dataSet.setCircleColor(-11184811)
            dataSet.setDrawFilled(false)
            dataSet.setDrawValues(false)
            dataSet.setColor(-14575885)
            chartData.addDataSet(dataSet)
            chart.notifyDataSetChanged()
            chart.invalidate()
        }
    }

    /**
     * The chart holds no editable value, so the result carries only the field id.
     */
    override fun getValue(): FieldView.FieldValue {
        return FieldView.FieldValue(field.getId())
    }

    override fun setEnabled(enabled: Boolean) {

    }

    override fun setValue(value: ListValue) {
        // The x position is the entry count before adding, so readings land at 0, 1, 2 and so on.
        val i: Int = dataSet.getEntries().size
        val chartData: LineData? = chart.getData()
        if (chartData != null) {

            // add a new entry
            val s = (value.getInt().toFloat() - field.getMin())/field.getScale()
            val pos = i.toFloat()

            val entry = Entry(pos, s)
            chartData.addEntry(entry, chartData.getIndexOfDataSet(dataSet))

            chart.notifyDataSetChanged()

            // limit the number of visible entries
            chart.setVisibleXRangeMaximum(visibleRange)
            // Reapplied after each new entry so the window stays 120 units wide as data grows.
            chart.setVisibleXRangeMinimum(visibleRange)

            // move to the latest entry
            chart.moveViewTo(pos, s, YAxis.AxisDependency.LEFT)
        }
    }

    class EntryComparator : Comparator<Style> {
        override fun compare(o1: Style, o2: Style): Int {
            return compareValues(o1.timestamp, o2.timestamp)

        }

    }

}
