/*
 * Holds the views of an address row so the dashboard adapter can fill the title, status and
 * address texts; each child is looked up in itemView once, at construction.
 */
package app.holders

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import app.dashboard.DashboardAdapter
import app.resources.ViewIds

class AddressItemHolder(itemView: View, itemType: DashboardAdapter.ItemType) :
    BaseRowHolder(itemView, itemType) {
    private val addressTitleText: TextView
    val statusView: TextView
    val addressView: TextView

    init {
        val header2: LinearLayout = itemView.findViewById(ViewIds.header2)
        // Passes the row's header2 layout to the header2 property inherited from BaseRowHolder.
        this.header2 = header2

        addressTitleText = itemView.findViewById(ViewIds.titleText)
        statusView = itemView.findViewById(ViewIds.statusText)
        addressView = itemView.findViewById(ViewIds.addressText)
    }
}
