package app.holders

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.dashboard.DashboardAdapter
import app.resources.ViewIds

/**
 * Row with two text lines and side images. The views are looked up once here, so binding a row
 * does no lookups.
 */
class TwoLineViewHolder(itemView: View, itemType: DashboardAdapter.ItemType) :
    BaseRowHolder(itemView, itemType) {
    val line1: TextView
    val line2: TextView
    val leftImage: ImageView
    val rightImage: ImageView

    init {
        // Handed to the base holder, which manages the second header.
        val header2: LinearLayout = itemView.findViewById(ViewIds.header2)
        setHeader2(header2)

        line1 = itemView.findViewById(ViewIds.line1)
        line2 = itemView.findViewById(ViewIds.line2)
        leftImage = itemView.findViewById(ViewIds.leftImage)
        rightImage = itemView.findViewById(ViewIds.rightImage)
    }
}
