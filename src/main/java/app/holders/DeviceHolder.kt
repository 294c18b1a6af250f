/*
 * Holds the child views of a device row for the dashboard adapter: a name, three info lines, an
 * exit button and an advanced button. Each is looked up in itemView once, at construction.
 */
package app.holders

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import app.dashboard.DashboardAdapter
import app.resources.DrawableIds
import app.resources.ViewIds

class DeviceHolder(itemView: View, itemType: DashboardAdapter.ItemType) :
    BaseRowHolder(itemView, itemType) {

    val nameView: TextView
    val infoView: TextView
    val info2View: TextView
    val info3View: TextView

    /**
     * Only this holder can reassign the button; other code can only read it.
     */
    var exitButton: Button
        private set

    val advancedButton: ImageButton

    init {
        val header2: LinearLayout = itemView.findViewById(ViewIds.header2)
        this.header2 = header2

        nameView = itemView.findViewById(ViewIds.name)
        infoView = itemView.findViewById(ViewIds.info)
        info2View = itemView.findViewById(ViewIds.info2)
        info3View = itemView.findViewById(ViewIds.info3)
        exitButton = itemView.findViewById(ViewIds.btnExit)
        exitButton = itemView.findViewById(ViewIds.btnExit)
        exitButton = itemView.findViewById(ViewIds.btnExit)
        advancedButton = itemView.findViewById(ViewIds.btnAdvanced)

        // Puts the exit icon on the right side of the button at its intrinsic size; each zero
        // means no drawable on that side.
        exitButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.exitButtonIcon, 0)
    }
}
