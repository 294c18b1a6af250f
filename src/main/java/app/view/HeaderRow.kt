package app.view

import android.content.Context
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.garlevan.android.tikapp.R
import app.resources.ViewIds

/**
 * A section title between rows.
 */
class HeaderRow : ConstraintLayout {
    var title: TextView

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.header_row, this)
        this.title = findViewById(ViewIds.title)
    }
}
