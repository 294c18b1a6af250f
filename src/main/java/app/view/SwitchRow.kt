/*
 * Row with a title, description and switch, whose track is tinted through a colour state list
 * built when the row is created; enabling or disabling the row passes the same state to the
 * switch.
 */
package app.view

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.resources.ColorIds
import com.garlevan.android.tikapp.R
import app.resources.ViewIds

class SwitchRow : ConstraintLayout {
    var state_on: String = "Enabled"
    var state_off: String = "Disabled"
    var title: TextView
    var desc: TextView
    var sw: SwitchCompat
    var background: View

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.switch_row, this)
        this.title = findViewById(ViewIds.title)
        this.desc = findViewById(R.id.desc)
        this.sw = findViewById(R.id.sw)
        this.background = findViewById(ViewIds.background)
        // ColorStateList uses the first spec that matches, so disabled wins over checked, and the
        // empty spec matches any state as the fallback; the arrays must stay the same length and
        // order as trackColors.
        val states = arrayOf(
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf(android.R.attr.state_checked),
            intArrayOf()
        )
        // The checked track uses the accent colour with reduced alpha
        val trackColors = intArrayOf(
            ContextCompat.getColor(
                context,
                ColorIds.mutedTint
            ),
            ContextCompat.getColor(
                context,
                ColorIds.accent
            ) and -0x5f000001,
            ContextCompat.getColor(
                context,
                ColorIds.mutedTint
            )
        )
        val tintList = ColorStateList(states, trackColors)
        sw.trackTintList = tintList
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        sw.isEnabled = enabled
    }

    /**
     * Sets the switch's text to the accent colour; it is applied only when this is called.
     */
    fun updateSwitchTextColor() {
        sw.setTextColor(
            ContextCompat.getColor(
                context,
                ColorIds.accent
            )
        )
    }
}
