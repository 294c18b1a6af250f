/*
 * Form row with a title, a text field and a button that switches the field between masked and
 * visible password input. applySecureState sets the field's input type, resets the state to
 * hidden, and then either hides the button or shows it and, when Router.hidePasswords is false,
 * flips straight to visible. The button's click and that call both go through
 * toggleSecureVisibility, which keeps passwordHidden, the input type and the button icon in step.
 */
package app.view

import android.content.Context
import android.text.InputType
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import input.DigitKeyListener
import app.menu.filter.Router
import app.resources.AttrIds
import app.resources.DrawableIds
import com.garlevan.android.tikapp.R
import app.resources.ViewIds

class SecureInputRow : ConstraintLayout {
    private var passwordHidden = true
    /**
     * Input class combined with the password variations whenever the field is in text mode.
     */
    private var baseInputType: Int = InputType.TYPE_CLASS_TEXT
    private var showToggle = true
    private val secureButton: ImageButton
    var title: TextView
    var value: EditText
    var background: View
    private val colorNormal: Int
    private val colorAccent: Int

    /**
     * Replaces the field's key listener with a DigitKeyListener.
     */
    fun applyKeyListener() {
        value.keyListener = DigitKeyListener()
    }

    fun setSecure(visible: Boolean) {
        applySecureState(false, visible)
    }

    /**
     * isDigit selects the number-password input type; otherwise the text-password variation is
     * combined with baseInputType.
     */
    fun applySecureState(isDigit: Boolean, showSecureButton: Boolean) {
        showToggle = showSecureButton
        // The number password variation takes effect only together with the number class.
        value.inputType = if (isDigit) {
            InputType.TYPE_NUMBER_VARIATION_PASSWORD or InputType.TYPE_CLASS_NUMBER
        } else {
            InputType.TYPE_TEXT_VARIATION_PASSWORD or baseInputType
        }
        secureButton.setImageResource(DrawableIds.passwordHiddenIcon)
        passwordHidden = true
        if (showToggle) {
            secureButton.visibility = View.VISIBLE
            if (!Router.hidePasswords) {
                toggleSecureVisibility()
            }
        } else {
            secureButton.visibility = View.GONE
        }
    }

    private fun hidePassword() {
        passwordHidden = true
        value.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or baseInputType
        secureButton.setImageResource(DrawableIds.passwordHiddenIcon)
    }

    /**
     * Enables or disables the field along with the row; the toggle button's enabled state is left
     * unchanged.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        value.isEnabled = enabled
    }

    /**
     * Both branches set the text variations with baseInputType, so toggling a field set up with
     * isDigit moves it to text input.
     */
    private fun toggleSecureVisibility() {
        passwordHidden = !passwordHidden

        // Without the toggle the password always stays hidden
        if (!showToggle) {
            passwordHidden = true
        }
        if (passwordHidden) {
            value.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or baseInputType
            secureButton.setImageResource(DrawableIds.passwordHiddenIcon)
        } else {
            value.inputType =
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or baseInputType
            secureButton.setImageResource(DrawableIds.passwordVisibleIcon)
        }
    }

    /**
     * The button is wired here, so the masked or visible state can flip at any time after
     * construction.
     */
    constructor(context: Context) : super(context) {
        inflate(context, R.layout.secure_input_row, this)
        this.title = findViewById(ViewIds.title)
        this.value = findViewById(R.id.value)
        this.background = findViewById(ViewIds.background)
        this.secureButton = findViewById(R.id.secureButton)
        secureButton.setOnClickListener { toggleSecureVisibility() }
        val typedValue = TypedValue()
        context.theme.resolveAttribute(AttrIds.textColor, typedValue, true)
        this.colorNormal = typedValue.data
        context.theme.resolveAttribute(android.R.attr.colorAccent, typedValue, true)
        this.colorAccent = typedValue.data
    }
}
