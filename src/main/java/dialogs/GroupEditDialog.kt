/*
 * Builds the dialog that renames a row group and then saves the change. Saving first copies the
 * new title into the group and into every managed board whose priority equals the group's id. In
 * CDB mode the activity is then asked to schedule a save. Otherwise a background thread updates
 * the group and those boards through the DAOs, reloads the activity's lists and refreshes the
 * visible tab on the UI thread.
 */
package dialogs

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import com.garlevan.android.tikapp.activities.MainActivity
import app.group.RowGroup
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.ViewIds

class GroupEditDialog(activity: MainActivity, themeId: Int, rgroup: RowGroup) :
    AlertDialog.Builder(activity, themeId) {
    private val groupNameField:EditText
    init {
        val inflater = activity.getLayoutInflater()
        val dialogView = inflater.inflate(LayoutIds.group_edit_dialog, null)
        setView(dialogView)

        groupNameField = dialogView.findViewById<EditText>(ViewIds.group)
        groupNameField.setText(rgroup.title)
        setPositiveButton(ResourceIds.ok
        ) { dialog, whichButton ->
            onSaveClicked(
                rgroup,
                this,
                activity,
                dialog,
                whichButton
            )
        }
        setNegativeButton(ResourceIds.cancel
        ) { dialog, whichButton -> onCancelClicked(dialog, whichButton) }
    }

    companion object {
        private fun onSaveClicked(rgroup: RowGroup, dialog:GroupEditDialog, activity: MainActivity, dialogInterface: DialogInterface?, whichButton: Int) {
            // The id is read before anything changes so that boards can be matched to this group.
            val oldId = rgroup.groupId

            val newTitle: String = dialog.groupNameField.getText().toString()
            rgroup.title = dialog.groupNameField.getText().toString()
                // Module names are updated in memory first, so CDB file mode shows the new title
                // before the file is saved.
                for (board in activity.getManagedRouterboards()) {
                    if (board.getPriority() == oldId)
                        board.setModuleName(newTitle)
                }
            if (MainActivity.isCdbMode()) {
                activity.scheduleSave()
            } else {
                // Runs off the UI thread because saveGroup writes to the database. The dialog
                // closes without waiting for it.
                val t = Thread( { saveGroup(activity, rgroup, oldId) })
                t.start()
            }
        }

        private fun onCancelClicked(dialogInterface: DialogInterface?, whichButton: Int) {
        }

        fun saveGroup(activity: MainActivity, rgroup: RowGroup, l1: Long) {
            // When getAppDatabase returns null, the ?. chain skips the update and the loop still
            // runs.
            var dao = activity.getAppDatabase()?.routerboardGroupDao
            dao?.update(rgroup)
            for (board in activity.getManagedRouterboards())
            {
                if (board.getPriority() == l1)
                {
                    val dao = activity.getAppDatabase()?.routerboardDao
                    dao?.update(board)
                }
            }
            activity.reloadGroups()
            activity.loadRouterboards()
            // UI views may only be changed on the UI thread, so the refresh is posted there after
            // the reloads.
            activity.runOnUiThread(Runnable{ refreshList(activity) })
        }

        fun refreshList(activity: MainActivity) {
            val currentTab = activity.loginManaged
            currentTab.updateVisibility()
        }
    }
}
