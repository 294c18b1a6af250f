package app.view

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.resources.LayoutIds
import app.resources.ViewIds

class TripleTextRow : ConstraintLayout {
    var title: TextView
    var subtitle: TextView
    var value: TextView
    var selected = -1
    var background: View

    constructor(context: Context) : super(context) {
        inflate(context, LayoutIds.tripleTextRow, this)
        this.title =
            findViewById<android.widget.TextView>(ViewIds.title)
        this.subtitle =
            findViewById<android.widget.TextView>(ViewIds.subtitle)
        this.value =
            findViewById<android.widget.TextView>(ViewIds.value)
        this.background = findViewById<android.view.View>(ViewIds.background)
    }

    /**
     * value and background follow the row's enabled state, so their enabled-state styling changes
     * too; title and subtitle are left unchanged.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        value.isEnabled = enabled
        background.isEnabled = enabled
    }
}
