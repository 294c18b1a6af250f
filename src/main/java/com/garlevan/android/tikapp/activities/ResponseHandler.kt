/*
 * Callback for a response Message. When hasIdentity is true, the response's errorMessage is shown
 * in the text view on the UI thread; otherwise the dialog stored in dialogRef is dismissed.
 */
package com.garlevan.android.tikapp.activities

import android.app.Dialog
import android.view.View
import android.widget.TextView
import app.menu.message.Message
import kotlin.jvm.internal.Ref

class ResponseHandler(val activity: NorlarixActivity, val dialogRef:Ref.ObjectRef<Dialog>, val view:TextView) : (Message) -> Unit {
    override fun invoke(rsp: Message) {
        if (rsp.hasIdentity()) {
            activity.runOnUiThread{
                view.text = rsp.errorMessage
                view.visibility = View.VISIBLE
            }
        } else {
            // The safe call skips dismissal when no dialog has been stored in the reference yet.
            dialogRef.element?.dismiss()
        }
    }

}
