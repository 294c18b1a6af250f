/*
 * Builds one table row from an inflated layout. The row has fixed parts (row number, flags, icon,
 * level indent, buttons) and a column cell for each visible label of a ConfigGroup. Theme colors
 * are resolved once in the constructor and applied to text and separators. bindCells reuses or
 * adds column views, caches each column's width in a map owned by the caller, and shows a sort
 * arrow on the column matching the fragment's sort field. Tapping a column cell or the row number
 * changes the fragment's sort settings and asks it to refresh. The remaining methods set the level
 * indent, the visibility of optional parts and the row number's width.
 */
package app.columns

import android.content.Context
import android.graphics.PorterDuff
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.files.MessageListFragment
import app.interfaces.InterfaceListAdapter
import app.menu.ConfigGroup
import app.menu.FormField
import app.resources.AttrIds
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ViewIds
import com.garlevan.android.tikapp.activities.MainActivity
import kotlin.math.ceil
import kotlin.math.log10

/**
 * itemView must contain every view id looked up in init, and frag receives all sort changes made
 * from this row.
 */
class TableRowHolder(val itemView: View, private val frag: MessageListFragment) {

    private val backgroundColor: Int
    private val textColor: Int
    private val backgroundLayout: LinearLayout
    private val flagsText: TextView
    /** TextView holding the row number */
    private val rowNumberText: TextView
    private val commentText: TextView
    private val commentSeparator: View
    private val aboutText: TextView
    private val aboutSeparator: View
    private val cellContainer: LinearLayout
    /** Cell holding rowNumberText */
    private val rowNumberContainer: LinearLayout
    private val iconView: ImageView
    /** Rectangle for the level margin */
    private val levelView: View
    /** Table cells */
    private val customCells: LinearLayout
    /** Button on the left side */
    private val leftButton: ImageButton
    /** Button on the left side */
    private val leftAltButton: ImageButton
    private val rowSeparator: View
    private val numberSeparator: View
    private val flagsSeparator: View
    /** Item separators' color */
    private val separatorColor: Int

    init {
        // One TypedValue is reused for three theme attributes, so each data value is read before
        // the next resolveAttribute overwrites it.
        val tv = TypedValue()

        /** Style theme resources */
        val theme = itemView.context.theme
        theme.resolveAttribute(AttrIds.listTextColor, tv, true)
        textColor = tv.data
        theme.resolveAttribute(AttrIds.listBackgroundColor, tv, true)
        backgroundColor = tv.data
        theme.resolveAttribute(AttrIds.listSeparatorColor, tv, true)
        separatorColor = tv.data

        /** Row background */
        backgroundLayout = itemView.findViewById(ViewIds.background)
        backgroundLayout.setBackgroundColor(backgroundColor)
        // Replaces the background's layout params with LinearLayout ones that match the parent's
        // width and wrap the content's height.
        backgroundLayout.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)

        /** Here begins elemental subviews */
        commentText = itemView.findViewById(ViewIds.comment)
        commentSeparator = itemView.findViewById(ViewIds.commentSep)
        aboutText = itemView.findViewById(ViewIds.about)
        aboutSeparator = itemView.findViewById(ViewIds.aboutSep)
        cellContainer = itemView.findViewById(ViewIds.cellContainer)
        rowNumberContainer = itemView.findViewById(ViewIds.rowNumberContainer)
        rowNumberText = itemView.findViewById(ViewIds.rowNumber)
        flagsText = itemView.findViewById(ViewIds.flags)
        iconView = itemView.findViewById(ViewIds.icon)
        levelView = itemView.findViewById(ViewIds.level)
        customCells = itemView.findViewById(ViewIds.customCells)
        leftButton = itemView.findViewById(ViewIds.leftButton)
        leftAltButton = itemView.findViewById(ViewIds.leftAltButton)
        rowSeparator = itemView.findViewById(ViewIds.rowSep)
        numberSeparator = itemView.findViewById(ViewIds.numSep)
        flagsSeparator = itemView.findViewById(ViewIds.flagsSep)

        aboutSeparator.setBackgroundColor(separatorColor)
        commentSeparator.setBackgroundColor(separatorColor)
        rowSeparator.setBackgroundColor(separatorColor)
        numberSeparator.setBackgroundColor(separatorColor)
        flagsSeparator.setBackgroundColor(separatorColor)

        rowNumberText.text = ""
        // Tapping the row-number cell clears the sort field and sets ascending order, which
        // returns the list to its unsorted order before refreshing.
        rowNumberContainer.setOnClickListener {
            frag.setSortAscending(true)
            frag.setSortField(null)
            frag.refreshFilteredMessages()
        }
        commentText.visibility = View.GONE
        commentSeparator.visibility = View.GONE
        aboutText.visibility = View.GONE
        aboutSeparator.visibility = View.VISIBLE
        // INVISIBLE hides the icon and both buttons but keeps their space, while the comment and
        // about parts are GONE and take no space.
        iconView.visibility = View.INVISIBLE
        leftButton.visibility = View.INVISIBLE
        leftAltButton.visibility = View.INVISIBLE

        backgroundLayout.setBackgroundColor(backgroundColor)
    }

    /**
     * Each label owns three consecutive children of customCells: text, sort arrow and separator,
     * at labelIndex, +1 and +2. Children from earlier binds are reused in place, new triplets are
     * appended, and leftovers are removed at the end. Example: 2 labels with 9 existing children
     * reuse children 0 to 5 and remove 6 to 8.
     */
    fun bindCells(cmap: ConfigGroup, tableRowSizes: HashMap<String, Int>, largeText: Boolean) {
        val tableLabels = cmap.getListNames(true, true)

        var labelIndex = 0
        var textView: TextView
        var headerView: ImageView
        var separator: View

        var existingCount = customCells.childCount

        /** All integers in pixels */
        /* Text width */
        val textWidth = (120 * MainActivity.density).toInt()
        /* Width and height of the image */
        val imageWidth = (24 * MainActivity.density).toInt()
        /** TextView padding */
        val padding = (4 * MainActivity.density).toInt()

        /** For every cell view item */
        for (fullPath in tableLabels) {
            // Example: "Name::a::b" gives label "Name" and path "a". The whole split,
            // ["Name","a","b"], is later used for the field lookup.
            val split = fullPath.split("::")
            val label = split[0]
            val path = split.getOrNull(1)

            if (labelIndex < existingCount) {
                // Depends on these positions holding a TextView, an ImageView and a View in that
                // order, the order in which this method adds them.
                textView = customCells.getChildAt(labelIndex + 0) as TextView
                headerView = customCells.getChildAt(labelIndex + 1) as ImageView
                separator = customCells.getChildAt(labelIndex + 2) as View
            } else {
                textView = TextView(customCells.context)
                textView.layoutParams = LinearLayout.LayoutParams(textWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
                // The listener keeps the label and cmap of the bind that created this cell.
                // Tapping the column already sorted flips its direction. Any other column is
                // looked up by name among cmap's fields, is ignored when not found, and otherwise
                // becomes the ascending sort field.
                textView.setOnClickListener {
                    val sf = frag.sortField
                    if (sf != null && sf.name == label) {
                        frag.setSortAscending(!frag.isSortAscending)
                        frag.refreshFilteredMessages()
                    } else {
                        var f: FormField? = null
                        for (field in cmap.getAllFlagged(false)) {
                            if (field.name == label) {
                                f = field
                                break
                            }
                        }

                        if (f == null) {
                            return@setOnClickListener
                        }

                        frag.setSortAscending(true)
                        frag.setSortField(f)
                        frag.refreshFilteredMessages()
                    }
                }

                headerView = ImageView(customCells.context)
                headerView.layoutParams = LinearLayout.LayoutParams(imageWidth, imageWidth)
                headerView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)

                textView.setPadding(padding, 0, padding, 0)

                separator = View(customCells.context)
                // Density is truncated before the multiplication, so density 2.625 gives a 2-pixel
                // separator and density 0.75 gives 0 pixels.
                separator.setLayoutParams(LinearLayout.LayoutParams(
                    1 * MainActivity.density.toInt(),
                    ViewGroup.LayoutParams.MATCH_PARENT
                ))
                separator.setBackgroundColor(separatorColor)

                customCells.addView(textView)
                customCells.addView(headerView)
                customCells.addView(separator)
            }
            textView.setTextColor(textColor)

            /** Cell widths are measured once and cached by path */
            val cellWidth: Int
            // On first sight of a path, the field's measured size (120 if no field is found) is
            // multiplied by density and cached. Example: a measure of 80 at density 2 stores 160.
            if (tableRowSizes.containsKey(fullPath)) {
                cellWidth = tableRowSizes[fullPath]!!
            } else {
                val field = cmap.findFieldByPath(split)
                val height = field?.measure(InterfaceListAdapter.lineSpacing) ?: 120F
                cellWidth = (height * MainActivity.density).toInt()
                tableRowSizes[fullPath] = cellWidth
            }
            // Scaled by rowScale for large text, then reduced by the arrow's width so the text and
            // arrow share the cached width. Example: 160 at scale 1 with a 48-pixel arrow leaves
            // 112.
            val finalWidth = (cellWidth * if(largeText) InterfaceListAdapter.rowScale else 1F).toInt() - headerView.layoutParams.width

            val sortField = frag.sortField
            // Only the column whose label equals the sort field's name shows an arrow. A resource
            // id of 0 clears any arrow left from an earlier bind.
            if (label == sortField?.name) {
                if (frag.isSortAscending) headerView.setImageResource(DrawableIds.sortOrderDefault)
                else headerView.setImageResource(DrawableIds.sortOrderReversed)
            } else {
                headerView.setImageResource(0)
            }
            if (separator.layoutParams != null) separator.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            if (textView.layoutParams != null) textView.layoutParams.width = finalWidth
            textView.text = label
            textView.textSize = if(largeText) InterfaceListAdapter.mediumTextSize else InterfaceListAdapter.headerTextSize

            labelIndex += 3
        }

        /** Remove extra views */
        while (existingCount > labelIndex) {
            // Removes from the last child backwards so earlier indexes stay valid.
            existingCount--
            customCells.removeViewAt(existingCount)
        }
    }

    fun setLevelWidth(level: Int) {
        /** Calculate level in pixels */
        val nest = (level * (MainActivity.density * InterfaceListAdapter.levelWidth)).toInt()

        val params = levelView.layoutParams
        params.width = nest
        levelView.setLayoutParams(params)
    }

    fun setFlagsVisible(visible: Boolean) {
        // Here "visible" keeps an empty, INVISIBLE slot that still takes space, and false removes
        // the slot with GONE. The same applies to the icon and the alt button.
        if (visible) flagsText.visibility = View.INVISIBLE
        else flagsText.visibility = View.GONE
    }

    fun setIconVisible(visible: Boolean) {
        if (visible) iconView.visibility = View.INVISIBLE
        else iconView.visibility = View.GONE
    }

    fun setLeftAltButtonVisible(visible: Boolean) {
        if (visible) leftAltButton.visibility = View.INVISIBLE
        else leftAltButton.visibility = View.GONE
    }

    fun bindRowNumber(visible: Boolean, numRows: Int, largeText: Boolean) {
        if (visible) {
            // A count of zero or less is treated as 1, so log10 gives 0 and the width is padding
            // only.
            val _rows: Double = if (numRows > 0) numRows.toDouble() else 1.0
            val fontSize = if(largeText) InterfaceListAdapter.mediumTextSize else InterfaceListAdapter.headerTextSize

            rowNumberContainer.visibility = View.VISIBLE
            // Width grows with the digit count. Example: 250 rows give ceil(2.40) = 3, then 2.4,
            // times fontSize and density, plus 12 dp of padding. Exactly 1000 gives log10 = 3, the
            // same as 250.
            val number = ceil(log10(_rows)) * .8F
            val padding: Int = (12 * MainActivity.density).toInt()
            rowNumberText.layoutParams.width = (fontSize * MainActivity.density * number).toInt() + padding
        } else {
            rowNumberContainer.visibility = View.GONE
        }
    }

    companion object {
        /**
         * Holder factory
         */
        fun create(context: Context, frag: MessageListFragment): TableRowHolder {
            // Inflating with a null parent ignores the root's XML layout params, and the
            // constructor then sets the background's params itself.
            val view = LayoutInflater.from(context).inflate(LayoutIds.tableRow, null, false)
            return TableRowHolder(view, frag)
        }
    }
}
