/*
 * Live line chart panel built as a vertical stack of a header (bold title plus a highlight text
 * showing the latest value), a LineChart and a row of custom legend entries. resetChart must run
 * first because it installs the LineData that createDataset and addPointAt add to; both do nothing
 * while the chart has no data. Datasets are then registered in order, and their position in
 * datasets is the index callers pass to addPointAt and setDatasetVisible. Points are plotted as
 * millisecond offsets from zTime, the time of the first point, inside a fixed two-minute window
 * that scrolls with each new entry.
 */
package app.view

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.garlevan.android.tikapp.activities.MainActivity
import kotlin.math.roundToInt
import app.resources.AttrIds

class ChartPanel : LinearLayout {
    val colorChartText: Int
    val colorChartLabels: Int
    /**
     * Palette chosen by index modulo its size, both for dataset lines in createDataset and for
     * legend swatches in addLegendTags, so the n-th dataset and the n-th legend tag get the same
     * colour.
     */
    private val legendColors: IntArray = intArrayOf(
        -0xde690d,
        -0xbbcca,
        -0x63d850,
        -0xb350b0,
        -0xff432c,
        -0x3ef9
    )
    /**
     * Time origin for the x axis, taken from the first addPointAt call while it is still 0; every
     * entry's x value is its time minus this origin.
     */
    var zTime: Long = 0
        private set
    /**
     * Public read-write view of zTime, letting callers set the origin that zTime's own private
     * setter hides.
     */
    var ztime: Long
        get() = zTime
        set(value) {
            zTime = value
        }

    /**
     * datasets and datasets_e are parallel lists: the set at index n has its postfix at index n,
     * which addPointAt appends to the highlight text.
     */
    var datasets: MutableList<LineDataSet> = mutableListOf()
    var datasets_e: MutableList<String> = mutableListOf()
    val title: TextView
    val highlight: TextView

    var header: LinearLayout
    var legendLayout: LinearLayout
    var chart: LineChart
    var stdid = -1
    var name: String = "unknown"
    /**
     * When true, addPointAt clears the highlight text instead of showing the latest value.
     */
    var noRate = false

    companion object {
        /**
         * Visible x range in milliseconds: 2 * 60 * 1000 = 120000, also the base of the decay gate
         * in addPointAt.
         */
        private val windowMillis = 2 * 60 * 1000f
    }

    /**
     * A single TypedValue is reused, so after the second resolve it still holds the secondary text
     * colour, which the highlight also takes; the title's right padding is 8dp, e.g. 16 px at
     * density 2.
     */
    constructor(context: Context) : super(context) {
        orientation = VERTICAL
        title = TextView(context)
        title.typeface = Typeface.DEFAULT_BOLD
        highlight = TextView(context)
        val typedValue = TypedValue()
        context.theme.resolveAttribute(AttrIds.primaryTextColor, typedValue, true)
        this.colorChartText = typedValue.data
        context.theme.resolveAttribute(AttrIds.secondaryTextColor, typedValue, true)
        this.colorChartLabels = typedValue.data
        title.setTextColor(this.colorChartLabels)
        highlight.setTextColor(typedValue.data)
        val right = (8.0f * context.resources.displayMetrics.density).toInt()
        title.setPadding(0, 0, right, 0)

        header = LinearLayout(context)
        header.orientation = HORIZONTAL
        header.gravity = Gravity.CENTER_HORIZONTAL
        header.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        header.addView(title)
        header.addView(highlight)

        legendLayout = LinearLayout(context)
        legendLayout.orientation = HORIZONTAL
        legendLayout.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )

        chart = LineChart(context)

        addView(header)
        addView(chart)
        addView(legendLayout)
    }

    /**
     * Creates a visible dataset; returns null when resetChart has not yet installed chart data.
     */
    fun addDataset(name: String, postfix: String): LineDataSet? {
        return createDataset(name, postfix, true);
    }

    /**
     * The colour is picked from the count of sets already in the chart, invisible ones included:
     * with two sets present the new one takes legendColors[2], and the seventh set wraps back to
     * legendColors[0]. Invisible sets get colour 0 and zero line width so they occupy an index
     * without drawing. Nothing is added to datasets when there is no chart data.
     */
    fun createDataset(name: String, postfix: String, visible: Boolean): LineDataSet? {
        val chartData = chart.data as LineData?
        if (chartData != null) {
            val count = chartData.getDataSetCount()
            val entry = ArrayList<Entry>()
            val set = LineDataSet(entry, name)
            if (!visible) {
                set.setColor(0)
                set.setLineWidth(0.0f)
                set.setDrawCircles(false)
                set.setCircleRadius(0.0f)
                set.setCircleColor(0)
            } else {
                set.setLineWidth(1.5f)
                set.setDrawCircles(false)
                set.setCircleRadius(1.2f)
                set.setCircleColor(-0xaaaaab)
            }
            val color = if (visible) legendColors[count % legendColors.size] else 0
            set.setDrawFilled(false)
            set.setDrawValues(false)
            set.setColor(color)
            chartData.addDataSet(set)
            chart.notifyDataSetChanged()
            chart.invalidate()
            datasets.add(set)
            datasets_e.add(postfix)
            return set
        }
        return null
    }

    /**
     * addPoint, addScaledPoint and addPointAt form a chain that fills in a scale of 1 and then no
     * decay.
     */
    fun addPoint(ztime: Long, set: Int, entry: Float) {
        this.addScaledPoint(ztime, set, entry, 1f)
    }

    fun addScaledPoint(ztime: Long, set: Int, entry: Float, scale: Float) {
        this.addPointAt(ztime, set, entry, scale, false)
    }

    /**
     * With decay, points are dropped until zTime + 132000 ms is reached: zTime 1000 and ztime
     * 100000 gives 133000 > 100000, so the point is skipped. set must be a valid index into
     * datasets and datasets_e or the lookup throws; it is mapped to the chart's own index through
     * getIndexOfDataSet.
     */
    fun addPointAt(ztime: Long, set: Int, entry: Float, scale: Float, decay: Boolean) {
        if (zTime == 0L) {
            zTime = ztime
        }
        // With decay, points are skipped until 1.1 visible windows have passed since zTime
        if (decay && zTime + windowMillis * 1.1 > ztime) {
            return
        }
        val entryTime = (ztime - zTime).toFloat()

        var entryData = entry

        val chartData = chart.data as LineData?
        if (chartData != null) {
            // Scaling also rounds to one decimal: 1234 with scale 100 gives 12.34 * 10 = 123.4,
            // rounded to 123, then 12.3; with scale 1 the raw value is kept unrounded.
            if (scale != 1f) {
                entryData = (entry / scale * 10).roundToInt() / 10.0f
            }
            chartData.addEntry(
                Entry(
                    entryTime,
                    entryData
                ), chartData.getIndexOfDataSet(datasets[set])
            )
            // The chart is notified before the visible range is reapplied so the range is computed
            // on the new x extent; moveViewTo then scrolls the viewport to the new entry.
            chart.notifyDataSetChanged()
            chart.setVisibleXRangeMaximum(windowMillis)
            chart.setVisibleXRangeMinimum(windowMillis)
            chart.moveViewTo(
                entryTime, entryData,
                YAxis.AxisDependency.LEFT
            )
            if (noRate) {
                highlight.text = ""
            } else {
                // Shows the possibly rounded value and the dataset's postfix, e.g. 12.3 followed
                // by that postfix.
                val chartLegend = "${entryData} ${datasets_e[set]}"
                highlight.text = chartLegend
            }
        }
    }

    /**
     * Keyed by legend tag name; each triple holds the row layout, the TextView showing the value,
     * and the suffix that setLegendValue appends. A repeated tag name replaces the map entry while
     * the earlier row stays on screen.
     */
    val customLegends: HashMap<String, Triple<LinearLayout, TextView, String>> =
        HashMap<String, Triple<LinearLayout, TextView, String>>()

    /**
     * Hides the library's own legend and builds one row per tag: a 16dp colour swatch, a 48dp-wide
     * label "name: " and an initially empty value text. Layout params objects are shared between
     * rows, and the swatch colour follows tag position with the same modulo rule as createDataset.
     */
    fun addLegendTags(vararg tags: Pair<String, String>) {
        chart.legend.setEnabled(false)
        var i = 0
        val rowParams = LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        val leftRowParams = LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        rowParams.leftMargin = (12f * MainActivity.density).toInt()
        leftRowParams.leftMargin = (8f * MainActivity.density).toInt()
        val dim = LinearLayout.LayoutParams(
            (16f * MainActivity.density).toInt(),
            (16f * MainActivity.density).toInt()
        )
        dim.topMargin = (2f * MainActivity.density).toInt()
        val dim1 = LinearLayout.LayoutParams((48f * MainActivity.density).toInt(), LayoutParams.WRAP_CONTENT)
        dim1.leftMargin = (8.0f * MainActivity.density).toInt()
        while (tags.isNotEmpty() && i < tags.size) {
            val tag = tags[i]
            val view = View(context)
            view.layoutParams = dim
            val legendColor = legendColors[i++.mod(legendColors.size)]
            view.setBackgroundColor(legendColor)

            val layout = LinearLayout(context)
            layout.layoutParams = rowParams
            val typedValue = TypedValue()
            context.theme.resolveAttribute(AttrIds.secondaryTextColor, typedValue, true)
            val clabel = TextView(context)
            clabel.text = tag.first + ": "
            clabel.layoutParams = dim1
            clabel.setTextColor(typedValue.data)
            val value = TextView(context)
            value.text = ""
            value.layoutParams = leftRowParams
            value.setTextColor(typedValue.data)
            layout.addView(view)
            layout.addView(clabel)
            layout.addView(value)
            legendLayout.addView(layout)
            customLegends[tag.first] = Triple(layout, value, tag.second)
        }
    }

    fun disableAxisLabels() {
        chart.axisLeft.setDrawLabels(false)
        chart.axisRight.setDrawLabels(false)
    }

    /**
     * The right axis keeps its axis line; only its grid lines are turned off.
     */
    fun hideGridLines() {
        chart.axisLeft.setDrawGridLines(false)
        chart.axisRight.setDrawGridLines(false)
        chart.xAxis.setDrawGridLines(false)
        chart.axisLeft.setDrawAxisLine(false)
        chart.xAxis.setDrawAxisLine(false)
    }

    /**
     * Adds three dashed threshold lines with labels at the top right of the left axis; each call
     * adds three more without removing earlier ones.
     */
    fun addLegendRanges(excellent: Int, good: Int, fair: Int) {
        val excellentLine = LimitLine(excellent.toFloat(), "Excellent")
        excellentLine.setLineWidth(2f)
        excellentLine.setLineColor(-0x512a7f)
        excellentLine.setTextColor(this.colorChartLabels)
        excellentLine.enableDashedLine(10f, 10f, 0f)
        excellentLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP)
        excellentLine.setTextSize(10f)

        val goodLine = LimitLine(good.toFloat(), "Good")
        goodLine.setLineWidth(2f)
        goodLine.setLineColor(-0x2ab1)
        goodLine.setTextColor(this.colorChartLabels)
        goodLine.enableDashedLine(10f, 10f, 0f)
        goodLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP)
        goodLine.setTextSize(10f)

        val fairLine = LimitLine(fair.toFloat(), "Fair to Poor")
        fairLine.setLineWidth(2f)
        fairLine.setLineColor(-0x759b)
        fairLine.setTextColor(this.colorChartLabels)
        fairLine.enableDashedLine(10f, 10f, 0f)
        fairLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP)
        fairLine.setTextSize(10f)

        val yAxis = chart.axisLeft
        yAxis.addLimitLine(excellentLine)
        yAxis.addLimitLine(goodLine)
        yAxis.addLimitLine(fairLine)
    }

    /**
     * Replaces the chart data with a new LineData, so it must run before createDataset.
     */
    fun resetChart(minimumHeightDp: Int, max: Int) {
        highlight.textSize = 12f
        highlight.text = ""

        val scaleFactor = context.resources.displayMetrics.density
        val minimumHeightPixels = (minimumHeightDp * scaleFactor + 0.5f).toInt()
        val textColor = colorChartText
        chart.setDrawGridBackground(false)
        val description = Description()
        description.setText("")
        description.setTextColor(textColor)
        chart.setDescription(description)
        chart.data = LineData()
        chart.invalidate()
        val xAxis = chart.xAxis
        xAxis.setDrawLabels(false)

        chart.axisRight.setEnabled(false)

        val yAxis = chart.axisLeft
        yAxis.setLabelCount(5, false)
        yAxis.setAxisMaximum(max.toFloat())
        yAxis.setGranularity(1f)
        chart.axisLeft.setTextColor(textColor)
        chart.axisRight.setTextColor(textColor)
        chart.xAxis.setTextColor(textColor)
        chart.legend.setTextColor(textColor)
        chart.minimumHeight = minimumHeightPixels
        chart.setPinchZoom(false)
        chart.setScaleEnabled(false)
        chart.setTouchEnabled(false)
        chart.setDoubleTapToZoomEnabled(false)
        chart.setVisibleXRangeMaximum(windowMillis)
        chart.setVisibleXRangeMinimum(windowMillis)
    }

    /**
     * Unknown tag names are ignored; GONE also removes the row's space from the legend layout.
     */
    fun setLegendVisible(tagName: String, visible: Boolean) {
        val tuple2 = customLegends[tagName] ?: return
        if (visible) {
            tuple2.first.visibility = LinearLayout.VISIBLE
        } else {
            tuple2.first.visibility = GONE
        }
    }

    /**
     * Only flags the set; the chart is not invalidated here, so the change shows on its next
     * redraw.
     */
    fun setDatasetVisible(dataset: Int, visible: Boolean) {
        val set = datasets[dataset]
        set.setVisible(visible)
    }

    /**
     * A vertical legend gets a 200dp minimum chart height and any other orientation 240dp,
     * replacing the height set by resetChart.
     */
    fun setLegendOrientation(o: Int) {
        legendLayout.orientation = o
        val scaleFactor = context.resources.displayMetrics.density
        val minimumHeightPixels = if (o == LinearLayout.VERTICAL) {
            (200 * scaleFactor + 0.5f).toInt()
        } else {
            (240 * scaleFactor + 0.5f).toInt()
        }
        chart.minimumHeight = minimumHeightPixels
    }

    /**
     * NaN values show as "-" plus the suffix; other numbers use their own string form, so an Int
     * prints without decimals. Tags with no legend row are ignored.
     */
    fun setLegendValue(tag: Pair<String, Number>) {
        if (customLegends.containsKey(tag.first)) {
            val legend = customLegends[tag.first]
            if (tag.second.toFloat().isNaN()) {
                legend?.second?.text = "- ${legend?.third}"
            } else {
                legend?.second?.text =
                    "${tag.second} ${legend?.third}"
            }
        }
    }

    /**
     * Applies the pairs in order, so for a repeated tag the last value wins.
     */
    fun setLegendValues(vararg vals: Pair<String, Number>) {
        for (value in vals) {
            this.setLegendValue(value)
        }
    }

    /**
     * Changes only the axis maximum, without invalidating the chart.
     */
    fun setMax(max: Int) {
        chart.axisLeft.setAxisMaximum(max.toFloat())
    }
}
