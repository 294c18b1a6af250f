/*
 * Builds the dialog that edits or creates a board entry: address, login, password, note, group and
 * a RoMON agent picked from the other boards. The init block fills the fields from the entry,
 * decoding its stored byte arrays with Router.encoding, and wires two suggestion lists to their
 * arrow buttons. On OK, onSaveClicked writes the values back into the entry and resolves the group
 * title to an id. In CDB mode it then edits the activity's in-memory lists and schedules a file
 * save. Otherwise saveRouterBoard runs on a background thread, inserts or updates database rows,
 * keeps the per-group node links, then reloads and refreshes the activity.
 */
package dialogs

import app.adapter.FilterableListAdapter
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.garlevan.android.tikapp.activities.MainActivity
import com.garlevan.android.tikapp.views.InstantAutoCompleteTextView
import app.group.NeighborInfo
import app.group.RowGroup
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.ViewIds
import app.menu.filter.Router
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class RouterEditDialog constructor(activity: MainActivity, themeId: Int, rboard: NeighborInfo) :
    AlertDialog.Builder(activity, themeId) {
    private val addressField:EditText
    private val loginField:EditText
    private val passwordField:EditText
    private val noteField:EditText
    private val groupField: AutoCompleteTextView
    private val groupSuggestionsButton: ImageButton
    private val romonAgentField: InstantAutoCompleteTextView
    private val romonAgentLayout: LinearLayout
    private val romonAgentSuggestionsButton: ImageButton
    init {
        val inflater = activity.layoutInflater
        val dialogView = inflater.inflate(LayoutIds.router_edit_dialog, null)
        setView(dialogView)

        addressField = dialogView.findViewById<EditText>(ViewIds.address)
        loginField = dialogView.findViewById(ViewIds.login)
        passwordField = dialogView.findViewById(ViewIds.password)
        noteField = dialogView.findViewById(ViewIds.note)
        groupField = dialogView.findViewById(ViewIds.group)
        groupSuggestionsButton = dialogView.findViewById(ViewIds.groupSuggestions)
        romonAgentField = dialogView.findViewById(ViewIds.romonAgent)
        romonAgentLayout = dialogView.findViewById(ViewIds.romonAgentLayout)
        romonAgentSuggestionsButton = dialogView.findViewById(ViewIds.romonAgentSuggestions)

        // Each title is listed once, even when several groups share it. The field is pre-filled
        // with the title of the group whose id equals the board's priority.
        val groups = java.util.ArrayList<String>()
        for (group in activity.getRouterboardGroups())
        {
            if (group.groupId == rboard.getPriority())
                groupField.setText(group.title)

            if (!groups.contains(group.title))
                groups.add(group.title)
        }
        // Agent suggestions are the display names of boards that have no description themselves;
        // blank names are dropped.
        val myHostsAdapter = ArrayList<String>()
        for (board in activity.getManagedRouterboards())
        {
            if (!board.hasDescription()) {
                val name: String = board.getDisplayName()
                if (!name.isBlank())
                    myHostsAdapter.add(name)
            }
        }
        romonAgentField.setAdapter(
            FilterableListAdapter(
                context,
                android.R.layout.simple_list_item_1,
                myHostsAdapter
            )
        )
        // A threshold of 1 starts suggesting after the first typed character; the arrow buttons
        // open the list without typing.
        romonAgentField.setThreshold(1)

        romonAgentSuggestionsButton.setOnClickListener { onRomonAgentArrowClick(this, it) }
        val groupAdapter = FilterableListAdapter(activity, android.R.layout.simple_list_item_1, groups)
        groupAdapter.setTextColor(ContextCompat.getColor(activity, ColorIds.suggestionText))
        groupField.setAdapter(groupAdapter)
        groupField.setThreshold(1)

        groupSuggestionsButton.setOnClickListener { onGroupArrowClick(this, it) }

        var login: String
        var password: String
        var note: String
        // user, password and note are stored as bytes and decoded with Router.encoding for
        // display.
        try {
            // The catch branch decodes the same bytes as UTF-8 instead.
            login = String(rboard.identityBytes, Charset.forName(Router.encoding))
        } catch (e: UnsupportedEncodingException) {
            login = String(rboard.identityBytes, Charsets.UTF_8)
        }
        try {
            password = String(rboard.versionBytes, Charset.forName(Router.encoding))
        } catch (e: UnsupportedEncodingException) {
            password = String(rboard.versionBytes, Charsets.UTF_8)
        }
        try {
            note = String(rboard.boardNameBytes, Charset.forName(Router.encoding))
        } catch (e: UnsupportedEncodingException) {
            note = String(rboard.boardNameBytes, Charsets.UTF_8)
        }
        addressField.setText(rboard.getDisplayName())
        loginField.setText(login)
        passwordField.setText(password)
        noteField.setText(note)
        romonAgentField.setText(rboard.getDescription())
        setPositiveButton(ResourceIds.ok
        ) { dialog, whichButton ->
            onSaveClicked(this, rboard, activity, dialog, whichButton) }
        setNegativeButton(ResourceIds.cancel
        ) { dialog, whichButton -> onCancelClicked(dialog, whichButton) }
    }

    companion object {
        private fun onRomonAgentArrowClick(dialog:RouterEditDialog, v: View?) {
            dialog.romonAgentField.showAllSuggestions()
        }

        private fun onGroupArrowClick(dialog:RouterEditDialog, v: View?) {
            dialog.groupField.showDropDown()
        }

        private fun onSaveClicked(dialog:RouterEditDialog, rboard: NeighborInfo, activity: MainActivity, dialogInterface: DialogInterface, whichButton: Int) {
            // Login and password are written with Router.encoding, as is the note below.
            val loginBytes: ByteArray = dialog.loginField.getText().toString().toByteArray(Charset.forName(Router.encoding))
            val passwordBytes: ByteArray = dialog.passwordField.getText().toString().toByteArray(Charset.forName(Router.encoding))
            var note: ByteArray
            try {
                note = dialog.noteField.getText().toString().toByteArray(Charset.forName(Router.encoding))
            } catch (e1: UnsupportedEncodingException) {
                e1.printStackTrace()
                // If encoding the note throws, it is stored as an empty array and the save goes
                // on.
                note = ByteArray(0)
            }
            rboard.setAddressText(dialog.addressField.getText().toString())
            rboard.identityBytes = loginBytes
            rboard.versionBytes = passwordBytes
            rboard.boardNameBytes = note
            rboard.setDescription(dialog.romonAgentField.getText().toString())
            // The title is trimmed and matched exactly against group titles, and the first match
            // supplies the id. grpid stays -1 when the text is blank or matches nothing.
            val selgrp: String = dialog.groupField.getText().toString().trim()
            var grpid = -1L
            if (selgrp.isNotEmpty())
            {
                for (group in activity.getRouterboardGroups())
                {
                    if (group.title == selgrp) {
                        grpid = group.groupId
                        break
                    }
                }
            }
            // A new group is made only for non-blank text with no match. Blank text leaves
            // createNew false and grpid -1, which then becomes the board's priority.
            val createNew = grpid == -1L && selgrp.isNotEmpty()

            // CDB file mode changes only the in-memory lists and schedules the file save; nothing is
            // written to the database.
            if (MainActivity.isCdbMode()) {
                var targetIndex: Int
                var maxParentId: Long
                // The existing entry is looked up by display name and identity text, both read
                // from rboard after its new address has been set.
                val r = activity.getManagedRouterboards().firstOrNull { x ->
                    x.getDisplayName() == rboard.getDisplayName() && x.getIdentityText() == rboard.getIdentityText()
                }
                if (createNew) {
                    // The new group id is one above the highest existing id, counting from at
                    // least 1: ids 1 and 3 give 4, and no groups give 2.
                    var maxGroupId = 1L
                    for (group in activity.getRouterboardGroups())
                    {
                        if (group.groupId > maxGroupId)
                            maxGroupId = group.groupId
                    }
                    val newGroup = RowGroup()
                    newGroup.title = selgrp
                    newGroup.parentId = 0
                    newGroup.groupId = maxGroupId + 1
                    activity.getRouterboardGroups().add(newGroup)
                    rboard.setPriority(newGroup.groupId)
                    rboard.setModuleName(newGroup.title)
                } else {
                    rboard.setPriority(grpid)
                    rboard.setModuleName(selgrp)
                }

                if (r != null) {
                    // Replaces the matched entry in place, so its position in the list is kept.
                    targetIndex = activity.getManagedRouterboards().indexOf(r)
                    activity.getManagedRouterboards().set(targetIndex, rboard)
                }
                else {
                    // A board not yet in the list gets a parentId one above the highest present:
                    // boards with 2 and 5 give 6, and an empty list gives 1.
                    maxParentId = 0
                    for (board in activity.getManagedRouterboards())
                    {
                        if (board.getParentId() > maxParentId)
                            maxParentId = board.getParentId()
                    }
                    rboard.setParentId(maxParentId + 1)
                    activity.getManagedRouterboards().add(rboard)
                }
                activity.scheduleSave()
            } else {
                // The database work runs off the UI thread, and the dialog does not wait for it.
                val t = Thread { RouterEditDialog.saveRouterBoard(activity, createNew, selgrp, rboard, grpid) }
                t.start()
            }
        }

        private fun onCancelClicked(dialog: DialogInterface, whichButton: Int) {

        }

        fun saveRouterBoard(activity: MainActivity, create_new: Boolean, selgroup: String, rboard: NeighborInfo, grpid: Long) {
            if (create_new) {
                val newRowGroup = RowGroup()
                newRowGroup.title = selgroup
                newRowGroup.parentId = 0
                // Taken before the insert, so this is the group that was last among those with
                // parentId 0. Below, that group's parentId is set to the new group's id.
                val grouptoMove = activity.getRouterboardGroups()?.lastOrNull({x -> x.parentId == 0L})
                // Holds the new row id, or -1 when there is no database.
                val id = activity.getAppDatabase()?.routerboardGroupDao?.insert(newRowGroup) ?: -1L
                activity.reloadGroups()
                rboard.setPriority(id)
                rboard.setNodeId(0)
                if (grouptoMove != null) {
                    grouptoMove.parentId = id
                    activity.getAppDatabase()?.routerboardGroupDao?.update(grouptoMove)
                }
            } else {
                    // The node link is cleared only when the board moves to another group; staying
                    // in the same group keeps it.
                    if (rboard.getPriority() != grpid) {
                        rboard.setNodeId(0)
                        rboard.setPriority(grpid)
                    }
                }
            // find last matching, in the group the board now has; a board still linked in its group
            // (non-zero node id) stays where it is
            val one = if (rboard.getNodeId() != 0L) null else activity.getManagedRouterboards()?.lastOrNull {
                x -> x !== rboard && x.getNodeId() == 0L && x.getPriority() == rboard.getPriority()
            }
            // parentId acts as the row key here: a non-zero value updates the existing row, and
            // zero inserts a row and uses the returned id.
            if (rboard.getParentId() != 0L) {
                activity.getAppDatabase()?.routerboardDao?.update(rboard)
                if (one != null) {
                    // The former last unlinked board of the group now points at this board's row.
                    one.setNodeId(rboard.getParentId());
                    activity.getAppDatabase()?.routerboardDao?.update(one)
                }
            } else {
                val id = activity.getAppDatabase()?.routerboardDao?.insert(rboard) ?: -1L
                if (one != null) {
                    // Example: board A with node id 0 in group 2 gets node id 7 when a new board
                    // inserted as row 7 joins group 2. The new board keeps node id 0.
                    one.setNodeId(id)
                    activity.getAppDatabase()?.routerboardDao?.update(one)
                }
            }
            // The lists are reloaded after the writes so the activity sees the new ids and links
            // before the tab refreshes.
            activity.reloadGroups()
            activity.loadRouterboards()
            activity.runOnUiThread(Runnable{ refreshList(activity) })
        }

        fun refreshList(activity: MainActivity) {
            val currentTab = activity.loginManaged
            currentTab.updateVisibility()
        }
    }
}
