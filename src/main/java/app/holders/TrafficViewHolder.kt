/*
 * Shows traffic per network interface in two parts: a table of rows giving each interface's
 * received and sent byte totals, and a swiped pager with one line chart per stdid. Each update
 * call goes to ChartPagerAdapter, which finds the ChartPanel with that stdid or creates one. The
 * panel then turns the cumulative byte counters into bit-per-second rates and adds them to its Tx
 * and Rx data sets. Panels are only ever added to the adapter's list, so a panel keeps its chart
 * data while it is scrolled off screen.
 */
package app.holders

import app.dashboard.DashboardAdapter
import app.network.ByteSizeFormatter
import app.resources.AttrIds
import app.resources.ViewIds
import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.YAxis
import com.google.android.material.tabs.TabLayout
import java.text.DecimalFormat
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet

class TrafficViewHolder(v: View, type: DashboardAdapter.ItemType) : BaseRowHolder(v, type) {
    val table: TableLayout
    private val graphArea: LinearLayout
    val headerRow: TableRow

    private val context: Context
    private val defaultWidth = 150
    private val adapter: ChartPagerAdapter

    /**
     * The template's first table child is kept as headerRow before removeAllViews. The table
     * starts empty and headerRow is left detached, so it can be added to the table again.
     */
    init {
        header2 = v.findViewById(ViewIds.header)
        table = v.findViewById(ViewIds.table)
        graphArea = v.findViewById(ViewIds.graphArea)
        headerRow = table.getChildAt(0) as TableRow

        table.removeAllViews()
        context = v.context

        // Setup ViewPager and Adapter
        val pager = v.findViewById<ViewPager>(ViewIds.viewPager)
        val tabs = v.findViewById<TabLayout>(ViewIds.tabs)

        // Passing true for autoRefresh makes the tabs rebuild whenever the adapter calls
        // notifyDataSetChanged, so a new panel gets its own tab.
        tabs.setupWithViewPager(pager, true)

        adapter = ChartPagerAdapter(context)
        pager.setAdapter(adapter)
    }

    /**
     * Only the charts are updated here; table rows are built separately through createRow.
     */
    fun update(stdid: Int, name: String, ts: Long, rx: Long, tx: Long) {
        adapter.updatePanel(stdid, name, ts, rx, tx)
    }

    /**
     * Builds a detached three-cell row of interface name, received total and sent total, all in
     * the theme's primary text colour; the caller decides where to add it.
     */
    fun createRow(iface: String, rx: Long, tx: Long): TableRow {
        val row = TableRow(this.table.context)
        val nameView = TextView(this.table.context)
        val rxView = TextView(this.table.context)
        val txView = TextView(this.table.context)

        val queryVal = TypedValue()
        this.table.context.theme.resolveAttribute(AttrIds.primaryTextColor, queryVal, true)

        nameView.setTextColor(queryVal.data)
        rxView.setTextColor(queryVal.data)
        txView.setTextColor(queryVal.data)

        // Weights give the name one share of the row's spare width and each byte column two
        // shares. With 300 px to spare, that is 60, 120 and 120 px. rxView and txView share one
        // params object.
        val nameParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f)
        val txParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 2.0f)

        nameView.layoutParams = nameParams
        rxView.layoutParams = txParams
        txView.layoutParams = txParams

        nameView.gravity = Gravity.CENTER_HORIZONTAL
        rxView.gravity = Gravity.CENTER_HORIZONTAL
        txView.gravity = Gravity.CENTER_HORIZONTAL

        val rxStr = ByteSizeFormatter.humanReadableLong(rx, false)
        val txStr = ByteSizeFormatter.humanReadableLong(tx, false)

        nameView.text = iface
        rxView.text = rxStr
        txView.text = txStr

        row.addView(nameView)
        row.addView(rxView)
        row.addView(txView)

        return row
    }

    /**
     * Holds one ChartPanel per stdid, in order of first appearance, and uses each panel view
     * directly as its page object.
     */
    class ChartPagerAdapter(private var context: Context) : PagerAdapter() {

        private val panels = ArrayList<ChartPanel>()

        fun addPanel(c: Context, stdid: Int, name: String): ChartPanel {
            val newPanel = ChartPanel(c)
            newPanel.bind(stdid, name)
            panels.add(newPanel)
            return newPanel
        }

        /**
         * A panel may still be attached from earlier, and adding a view that already has a parent
         * throws, so the panel is added only when it has no parent.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val obj = panels[position]

            if (obj.parent == null) {
                container.addView(obj)
            }

            return obj
        }

        /**
         * Finds the panel by a linear search on stdid. A repeated stdid always reaches the same
         * panel, and only an unseen stdid creates one. The title's text and colour are set again
         * on every call, so a later name replaces the earlier one.
         */
        fun updatePanel(stdid: Int, name: String, ts: Long, rx: Long, tx: Long) {
            val queryVal = TypedValue()
            context.theme.resolveAttribute(AttrIds.primaryTextColor, queryVal, true)
            var panel: ChartPanel? = null

            for (p in this.panels) {
                if (p.stdid == stdid) {
                    panel = p
                    break
                }
            }

            // notifyDataSetChanged must follow the add so that getCount and the tabs include the
            // new page.
            if (panel == null) {
                panel = addPanel(context, stdid, name)
                notifyDataSetChanged()
            }

            panel.addSample(ts, rx, tx)
            panel.title.text = name
            panel.title.setTextColor(queryVal.data)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return ""
        }

        override fun getCount(): Int {
            return panels.size
        }

        /**
         * Panels are never removed from the list, so any page object handed out is always found at
         * its index. POSITION_NONE is returned only for objects the list does not hold.
         */
        override fun getItemPosition(obj: Any): Int {
            val idx = panels.indexOf(obj)
            return if (idx == -1) POSITION_NONE else idx
        }

        /**
         * The view is detached, but the panel stays in the list with its data sets and sample
         * state. instantiateItem attaches it again later.
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(panels[position])
        }

        /**
         * Identity works because instantiateItem returns the panel view itself.
         */
        override fun isViewFromObject(v: View, obj: Any): Boolean {
            return v === obj
        }
    }

    /**
     * A vertical layout with a header row (name title and current-rate text) above a LineChart
     * that has one Tx and one Rx line.
     */
    class ChartPanel(context: Context?) : LinearLayout(context) {
        var txDs: LineDataSet? = null
        var rxDs: LineDataSet? = null
        /**
         * Timestamp of the first plotted point; x values are milliseconds after it.
         */
        var ztime: Long = 0
        var stdid = -1
        var name = "unknown"

        val title: TextView
        val highlight: TextView

        var header: LinearLayout

        var chart: LineChart
        private val minHeightDp = 240

        // Two minutes in milliseconds
        private val visibleRange = 2*60*1000f
        private val palette = intArrayOf(
                0xFF2196F3.toInt(), 0xFFF44336.toInt(), 0xFF9C27B0.toInt(),
                0xFF4CAF50.toInt(), 0xFF00BCD4.toInt(), 0xFFFFC107.toInt()
        )

        /**
         * Order matters: title, highlight and chart must exist before configureChart uses them,
         * and configureChart sets the empty LineData that createDataSet needs in bind.
         */
        init {
            this.orientation = VERTICAL

            title = TextView(context)
            title.typeface = Typeface.DEFAULT_BOLD

            highlight = TextView(context)

            // Padding between the title and the speeds
            val d = context!!.resources.displayMetrics.density
            title.setPadding(0, 0, (8 * d).toInt(), 0)

            header = LinearLayout(context)
            header.orientation = LinearLayout.HORIZONTAL
            header.gravity = Gravity.CENTER_HORIZONTAL
            header.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

            header.addView(title)
            header.addView(highlight)

            chart = LineChart(context)

            configureChart()

            chart.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

            this.addView(header)
            this.addView(chart)
        }

        /**
         * Returns null if the chart has no LineData yet. Otherwise it adds an empty, unfilled line
         * with no point markers or value labels and returns it.
         */
        private fun createDataSet(label: String): LineDataSet? {
            val cdata = chart.data as LineData?
            if(cdata != null) {
                val colorsCount = palette.size
                val dc = cdata.getDataSetCount()
                val yVals = ArrayList<Entry>()
                val dataSet = LineDataSet(yVals, label)

                dataSet.setLineWidth(1.5f)
                dataSet.setDrawCircles(false)
                dataSet.setCircleRadius(1.2f)
                dataSet.setCircleColor(0xFF555555.toInt())

                // Pick the next palette colour by the number of existing data sets
                val dataSetColor = palette[dc % colorsCount]
                dataSet.setDrawFilled(false)
                dataSet.setDrawValues(false)
                dataSet.setColor(dataSetColor)
                cdata.addDataSet(dataSet)
                chart.notifyDataSetChanged()
                chart.invalidate()
                return dataSet
            }
            return null
        }

        // The time and byte counters of the previous sample: a point is the rate between two
        // samples in bits per second, as the service works out its notification's rates.
        private var lastTs = 0L
        private var lastRxBytes = 0L
        private var lastTxBytes = 0L

        /**
         * Inputs are cumulative byte counters and a millisecond timestamp. A timestamp that equals
         * or falls before the previous one is dropped without changing the state.
         */
        fun addSample(ts: Long, rxBytes: Long, txBytes: Long) {
            // The first sample only starts the count; a redraw before the next poll (the same
            // timestamp) adds no point.
            val first = lastTs == 0L
            if (!first && ts <= lastTs)
                return
            // Byte delta times 8 bits, times 1000 ms per second, divided by elapsed ms. Example:
            // 125000 bytes over 1000 ms gives 125000*8000/1000 = 1000000 bits per second. Past the
            // first sample the elapsed time is at least 1, so the max only keeps the divisor from
            // being zero.
            val rx = (rxBytes - lastRxBytes) * 8000 / Math.max(1L, ts - lastTs)
            val tx = (txBytes - lastTxBytes) * 8000 / Math.max(1L, ts - lastTs)
            lastTs = ts
            lastRxBytes = rxBytes
            lastTxBytes = txBytes
            if (first)
                return

            // Because the first sample is not plotted, ztime is the second sample's timestamp and
            // the first point sits at x = 0.
            if(ztime == 0L)
                ztime = ts

            val timestamp = ts - ztime
            val cdata = chart.data as LineData?

            if(cdata != null) {
                if(cdata.getDataSetCount() > 0) {
                    val xRangeMs = cdata.getEntryCount() / cdata.getDataSetCount()
                }

                // Each sample adds one Rx point and one Tx point at the same x, looked up by
                // data-set index: Tx is at index 0 and Rx at index 1, in bind's order.
                val rxEntry = Entry(timestamp.toFloat(), rx.toFloat())
                val rxIdx = cdata.getIndexOfDataSet(rxDs)
                cdata.addEntry(rxEntry, rxIdx)

                val txEntry = Entry(timestamp.toFloat(), tx.toFloat())
                val txIdx = cdata.getIndexOfDataSet(txDs)
                cdata.addEntry(txEntry, txIdx)

                chart.notifyDataSetChanged()

                // Setting both limits to 120000 ms again after each new point keeps the window
                // exactly two minutes wide as the data's span grows.
                chart.setVisibleXRangeMaximum(visibleRange)
                chart.setVisibleXRangeMinimum(visibleRange)

                chart.moveViewTo(timestamp.toFloat(), rx.toFloat(), YAxis.AxisDependency.LEFT)

                val text = "Download: ${formatRate(rx.toFloat())} Upload: ${formatRate(tx.toFloat())}"

                val queryVal = TypedValue()
                context.theme.resolveAttribute(AttrIds.primaryTextColor, queryVal, true)
                highlight.text = text
                highlight.setTextColor(queryVal.data)
            }
        }

        // Bind the chart to the interface name
        fun bind(stdid: Int, name: String) {
            // Must run once after construction, since each call adds two more data sets; addPanel
            // calls it right after creating the panel.
            this.name = name

            this.stdid = stdid

            // Draw title
            this.title.text = name

            // Create new data-sets (tx / rx)
            txDs = createDataSet("Tx")
            rxDs = createDataSet("Rx")
        }

        fun configureChart() {
            highlight.textSize = 12f
            highlight.text = ""

            val density = context.resources.displayMetrics.density
            // Adding 0.5 rounds to the nearest pixel: 240 dp at density 2.0 gives 480.5, truncated
            // to 480.
            val minHeightPx = (minHeightDp * density + 0.5f).toInt()

            val cTheme = TypedValue()
            context.theme.resolveAttribute(AttrIds.primaryTextColor, cTheme, true)

            // Do not show the grid background
            chart.setDrawGridBackground(false)

            val description = Description()
            description.setText("")
            description.setTextColor(cTheme.data)

            chart.setDescription(description)

            // Assign chart data
            chart.setData(LineData())
            // createDataSet depends on this LineData being in place; without it, bind would leave
            // txDs and rxDs null.
            chart.invalidate()

            chart.getXAxis().setDrawLabels(false)

            chart.getAxisRight().setEnabled(false)

            chart.getAxisLeft().setLabelCount(5, false)
            chart.getAxisLeft().setAxisMinimum(0f)
            chart.getAxisLeft().setGranularity(1f)

            chart.getAxisLeft().setTextColor(cTheme.data)
            chart.getAxisRight().setTextColor(cTheme.data)
            chart.getXAxis().setTextColor(cTheme.data)

            chart.getLegend().setTextColor(cTheme.data)

            // Left-axis labels use the same unit text as the header rates, and the axis starts at
            // zero.
            chart.getAxisLeft().setValueFormatter { value, _ -> formatRate(value) }

            // Chart height
            chart.setMinimumHeight(minHeightPx)

            // Disable zooming and interaction
            chart.setPinchZoom(false)
            chart.setScaleEnabled(false)
            // With touch off, the user cannot scroll the chart, so the visible window moves only
            // through moveViewTo in addSample.
            chart.setTouchEnabled(false)
            chart.setDoubleTapToZoomEnabled(false)

            // Fix the visible X range
            chart.setVisibleXRangeMaximum(visibleRange)
            chart.setVisibleXRangeMinimum(visibleRange)
        }

        /**
         * Scales by 1024 steps and rounds to a whole number. Example: 1000000 is above 1024 but
         * not above 1048576, so it shows as 1000000/1024 = 976.56, printed as "977 kbps".
         */
        private fun formatRate(amount: Float): String {
            if(amount > 1024 * 1024) {
                val format = DecimalFormat("# Mbps")
                return format.format((amount / (1024 * 1024)).toDouble())
            } else if(amount > 1024) {
                val format = DecimalFormat("# kbps")
                return format.format((amount / 1024).toDouble())
            } else {
                val format = DecimalFormat("# bps")
                return format.format(amount.toDouble())
            }
        }
    }
}
