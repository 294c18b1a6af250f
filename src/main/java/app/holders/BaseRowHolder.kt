/*
 * Base view holder for dashboard rows, holding the row's item type and an optional header layout
 * that subclasses find.
 */
package app.holders

import app.dashboard.DashboardAdapter
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

abstract class BaseRowHolder(v: View, type: DashboardAdapter.ItemType) : RecyclerView.ViewHolder(v) {
    var header2: LinearLayout? = null
    var type: DashboardAdapter.ItemType = type
}
