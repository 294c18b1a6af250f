/*
 * Text watcher, attached to the password fields, that compares the password and confirmation texts
 * after each edit. It stores ResourceIds.passwordMismatch in the shared errorState on a mismatch,
 * or 0 when they match. The caller holds the same IntRef, so it can read the current error. The
 * error view is then updated on the UI thread.
 */
package com.garlevan.android.tikapp.activities

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.resources.ResourceIds
import kotlin.jvm.internal.Ref

class PasswordMatchWatcher(val password:EditText, val confirm:EditText, val errorState:Ref.IntRef, val activity: NorlarixActivity, val errorView:TextView) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        if (password.text.toString()!=confirm.text.toString()) {
            errorState.element = ResourceIds.passwordMismatch
        } else {
            errorState.element = 0
        }
        activity.runOnUiThread {
            showMismatchText(errorState, errorView)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }
    companion object {
        private fun showMismatchText(err: Ref.IntRef, view:TextView) {
            // A value of 0 means no error. Any other value is passed to setText as a string
            // resource id.
            if (err.element==0) {
                view.visibility = View.GONE
            } else {
                view.setText(err.element)
                view.visibility = View.VISIBLE
            }
        }
    }

}
