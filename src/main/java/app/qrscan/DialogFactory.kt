package app.qrscan

import android.app.AlertDialog
import android.app.Dialog
import app.codes.NovaValue
import app.menu.ConfigGroup
import app.menu.FormField
import app.menu.message.Message
import app.menu.message.PendingRequest
import app.resources.ResourceIdGroup
import app.resources.ResourceIds
import com.garlevan.android.tikapp.activities.NorlarixActivity
import R.DisplayItem

/**
 * Dialogs for the actions a list row offers: each asks to run the action on the row's object
 * and, confirmed, sends the action's command on the list's path for that object.
 */
object DialogFactory {

    /** Null without an activity to show the dialog in, or without an object to run it on. */
    fun create(activity: NorlarixActivity?, action: FormField, cmap: ConfigGroup, item: DisplayItem?): Dialog? {
        if (activity == null || item == null) return null
        return AlertDialog.Builder(activity, ResourceIdGroup.dialogTheme)
            .setTitle(action.toString())
            .setMessage(item.fullValue)
            .setNegativeButton(ResourceIds.cancel, null)
            .setPositiveButton(ResourceIds.ok) { _, _ ->
                val request = Message(true, action.cmd, cmap.getPath())
                request.setField(NovaValue.U32_ATTR_11, item.index)
                val pending = PendingRequest(request)
                // A rejected action shows the router's reason.
                pending.setCallback { reply ->
                    if (reply.hasIdentity()) activity.showError(reply.errorMessage)
                }
                activity.connection?.sendHandler(pending)
            }
            .create()
    }
}
