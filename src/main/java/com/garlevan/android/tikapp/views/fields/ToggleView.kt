/*
 * Inflates the toggle_field layout into this ConstraintLayout and keeps its button and background
 * views. Clicks, text and colors set on the toggle are passed on to those two children. This class
 * never reads state_on or state_off.
 */
package com.garlevan.android.tikapp.views.fields

import android.content.Context
import android.view.View
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.resources.LayoutIds
import app.resources.ViewIds

class ToggleView(context: Context) : ConstraintLayout(context) {
    var state_on: String = "Enabled"
    var state_off: String = "Disabled"
    var button: Button
    var background: View

    init {
        View.inflate(context, LayoutIds.toggle_field, this)
        button = findViewById(ViewIds.button)
        background = findViewById(ViewIds.background)
    }

    override fun setOnClickListener(listener: OnClickListener?) {
        button.setOnClickListener(listener)
    }

    fun setText(text: String) {
        button.text = text
    }

    fun setTextColor(i: Int) {
        // Takes a color resource id, not a color value, and resolves it through the context, as
        // setBackground does.
        button.setTextColor(ContextCompat.getColor(context, i))
    }

    fun setBackground(i: Int) {
        background.setBackgroundColor(ContextCompat.getColor(context, i))
    }
}
