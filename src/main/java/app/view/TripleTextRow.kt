/*
 * Row showing a title, a subtitle and a value, inflated from a layout; enabling or disabling the
 * row is passed on to the value text and the background view but not to the title or subtitle.
 */
package app.view

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.garlevan.android.tikapp.R
import app.resources.ViewIds

class TripleTextRow : ConstraintLayout {
    var title: TextView
    var subtitle: TextView
    var value: TextView
    var selected = -1
    var backgroundView: View

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.triple_text_row, this)
        this.title =
            findViewById<android.widget.TextView>(ViewIds.title)
        this.subtitle =
            findViewById<android.widget.TextView>(ViewIds.subtitle)
        this.value =
            findViewById<android.widget.TextView>(R.id.value)
        this.backgroundView = findViewById<android.view.View>(ViewIds.background)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        value.isEnabled = enabled
        backgroundView.isEnabled = enabled
    }
}
