/*
 * Holds the CPU, memory, uptime and version text views of a system info row, plus a left image, so
 * the dashboard adapter can fill them without looking them up again.
 */
package app.holders

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.dashboard.DashboardAdapter
import app.resources.ViewIds

class SystemInfoHolder(itemView: View, itemType: DashboardAdapter.ItemType) :
    BaseRowHolder(itemView, itemType) {
    val cpuView: TextView
    val memoryView: TextView
    val uptimeView: TextView
    val versionView: TextView

    private val leftImageView: ImageView

    init {

        val header2: LinearLayout = itemView.findViewById(ViewIds.header2)
        // Hands the header2 layout to the header2 property inherited from BaseRowHolder.
        this.header2 = header2

        cpuView = itemView.findViewById(ViewIds.cpu)
        memoryView = itemView.findViewById(ViewIds.memory)
        uptimeView = itemView.findViewById(ViewIds.uptime)
        versionView = itemView.findViewById(ViewIds.version)
        leftImageView = itemView.findViewById(ViewIds.leftImage)
    }
}
