package app.columns

import app.config.ConfigParser
import app.interfaces.DisplayScale
import app.menu.ConfigGroup
import app.resources.AttrIds
import app.resources.LayoutIds
import app.resources.ViewIds
import com.garlevan.android.tikapp.activities.MainActivity
import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Row of table column cells.
 *
 * Each instance manages [customCells] — a horizontal row of [TextView] cells sized per column width,
 * each followed by a separator view.
 * Cells are reused across rebinds; extras are removed if the column count shrinks.
 */
class ColumnViewHolder(val itemView: View) {
    private val textColor: Int
    private val backgroundColor: Int
    private val separatorColor: Int
    private val background: LinearLayout
    private val topRowSep: View
    private val cellContainer: LinearLayout
    private val customCells: LinearLayout

    companion object {
        fun inflate2(context: Context): ColumnViewHolder {
            val v = LayoutInflater.from(context).inflate(LayoutIds.columnHeader, null, false)
            return ColumnViewHolder(v)
        }
    }

    /**
     * One TypedValue is reused, so each color is read right after its own resolveAttribute call.
     */
    init {
        val tv = TypedValue()
        val theme = itemView.context.theme
        theme.resolveAttribute(AttrIds.listTextColor, tv,true)
        textColor = tv.data
        theme.resolveAttribute(AttrIds.listBackgroundColor, tv,true)
        backgroundColor = tv.data
        theme.resolveAttribute(AttrIds.listSeparatorColor,tv,true)
        separatorColor = tv.data
        background = itemView.findViewById(ViewIds.background)
        background.setBackgroundColor(backgroundColor)
        background.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        topRowSep = itemView.findViewById(ViewIds.topRowSep)
        topRowSep.visibility = View.VISIBLE
        cellContainer = itemView.findViewById(ViewIds.cellContainer)
        customCells = itemView.findViewById(ViewIds.customCells)
        background.setBackgroundColor(backgroundColor)
    }

    /**
     * Populates the column cells for one row.
     * @param cmap The [ConfigGroup] providing column field definitions (name, width).
     * @param tableRowSizes Shared width cache; column widths are stored/looked up here so all rows
     *   in the same list use consistent widths.
     * @param first When true, widths are scaled by [DisplayScale.rowScale] and the header text size is used.
     */
    fun bindCells(cmap: ConfigGroup, tableRowSizes: HashMap<String, Int>, first: Boolean) {
        // customCells holds a cell at each even index, each followed by its separator, so ix steps
        // by 2 and counts child views, not columns.
        val istart = 0
        val keysAndNames = cmap.getListNames(true, true)
        var childCount = customCells.childCount
        var ix = istart
        for (c in keysAndNames) {
            val fname = c.split("::")[0]
            val tv: TextView
            val sep: View
            // Existing cell and separator pairs are reused. New pairs default to 120dp and get the
            // separator color once, on creation.
            if (ix < childCount) {
                tv = customCells.getChildAt(ix) as TextView
                sep = customCells.getChildAt(ix + 1)
            } else {
                tv = TextView(customCells.context)
                tv.layoutParams = LinearLayout.LayoutParams((120 * MainActivity.density).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
                tv.setPadding((4 * MainActivity.density).toInt(), 0, (4 * MainActivity.density).toInt(), 0)
                sep = View(customCells.context)
                sep.layoutParams = LinearLayout.LayoutParams(1 * MainActivity.density.toInt(), LinearLayout.LayoutParams.MATCH_PARENT)
                sep.setBackgroundColor(separatorColor)
                customCells.addView(tv)
                customCells.addView(sep)
            }
            tv.setTextColor(textColor)
            // The cache is keyed by the full list name including "::tab" and holds pixels, so
            // every row reuses the width computed by the first bind.
            val wt = if (tableRowSizes.containsKey(c))
                tableRowSizes[c]!!
            else {
                var wt = 120f
                val cfm = cmap.findFieldByName(fname)
                cfm?.let {
                    // Widths under 10 use the type's default. Otherwise, for example, width 20 at
                    // density 2 gives 20 × lineSpacing × 2 px.
                    wt = if (it.width < 10) {
                        ConfigParser.widthFor(it.type2)
                    } else {
                        it.width * DisplayScale.lineSpacing
                    }
                }
                val wi = (wt * MainActivity.density).toInt()
                tableRowSizes[c] = wi
                wi
            }
            // rowScale is applied after the cache lookup, so scaling this row leaves the widths
            // stored for other rows unchanged.
            val twidth = if (!first) wt else wt * DisplayScale.rowScale
            sep.layoutParams?.height = LinearLayout.LayoutParams.MATCH_PARENT
            tv.layoutParams?.width = (twidth).toInt()
            tv.text = fname
            tv.textSize = if (!first) DisplayScale.mediumTextSize else DisplayScale.headerTextSize
            ix += 2
        }
        // Drops trailing cells and separators left from a bind with more columns.
        while (childCount > ix) {
            childCount--
            customCells.removeViewAt(childCount)
        }
    }
}
