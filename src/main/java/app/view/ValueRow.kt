package app.view

import android.content.Context
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.garlevan.android.tikapp.R
import app.resources.ViewIds

/**
 * A read-only row: a title and its value below it.
 */
class ValueRow : ConstraintLayout {
    var title: TextView
    var value: TextView

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.value_row, this)
        this.title = findViewById(ViewIds.title)
        this.value = findViewById(R.id.value)
    }
}
