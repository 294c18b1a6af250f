package terminal.ui

import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection

/**
 * Overrides the default BaseInputConnection.
 * Turns text committed by the input method into key events dispatched to the view.
 */
internal class TerminalInputConnection(private val view: View) : BaseInputConnection(view, true) {

    /**
     * The text first reaches the view as key events, and then super still commits it to the
     * editable.
     */
    override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
        text?.let {
            // convert the input text into a CharArray
            val charArray = text.toString().toCharArray()

            // get the KeyCharacterMap associated with the ID -1
            val kMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)

            // map the inputted text to a set of KeyEvents
            val events = kMap.getEvents(charArray)

            // for each KeyEvent in events dispatch it to the view.
            if (events != null) for (e in events) view.dispatchKeyEvent(e)
        }

        // complete the commitText() as usual
        return super.commitText(text, newCursorPosition)
    }

    /**
     * A single-character backspace becomes a DEL key-down sent to the view. Any other deletion
     * only edits the editable.
     */
    override fun deleteSurroundingText(leftLength: Int, rightLength: Int): Boolean {
        return if (leftLength == 1 && rightLength == 0)
            view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        else
            super.deleteSurroundingText(leftLength, rightLength)
    }

    /**
     * The event goes to the view here and is passed to super only if the view did not handle it.
     */
    override fun sendKeyEvent(event: KeyEvent?): Boolean {
        if (view.dispatchKeyEvent(event)) return true

        return super.sendKeyEvent(event)
    }
}
