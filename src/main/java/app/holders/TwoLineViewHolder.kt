/*
 * Holds two text lines and a left and right image of a dashboard row, found once in itemView at
 * construction, for the adapter to fill.
 */
package app.holders

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.dashboard.DashboardAdapter
import app.resources.ViewIds

class TwoLineViewHolder(itemView: View, itemType: DashboardAdapter.ItemType) :
    BaseRowHolder(itemView, itemType) {
    val line1View: TextView
    val line2View: TextView
    val leftImageView: ImageView
    val rightImageView: ImageView

    init {
        val header2: LinearLayout = itemView.findViewById(ViewIds.header2)
        // Stores the row's header2 layout in the property inherited from BaseRowHolder.
        this.header2 = header2

        line1View = itemView.findViewById(ViewIds.line1)
        line2View = itemView.findViewById(ViewIds.line2)
        leftImageView = itemView.findViewById(ViewIds.leftImage)
        rightImageView = itemView.findViewById(ViewIds.rightImage)
    }
}
