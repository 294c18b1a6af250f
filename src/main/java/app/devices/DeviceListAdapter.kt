/*
 * Feeds a RecyclerView with rows for managed devices and device groups, built from the activity's
 * group and device lists and drawn by two view-holder types chosen by row type. reloadItems fills
 * items in one of two ways: as a flat list sorted by one attribute, or as group headers, each
 * followed by its devices when expanded or filtering, with the ungrouped devices last. Dragging a
 * row rewrites the sort links on the rows around it (a device's nodeId, a group's parentId) and
 * records the touched rows in pendingChanges. commitChangesAsync later writes those rows to the
 * database on a worker thread, and the list is then rebuilt on the UI thread. The filter text
 * removes no rows: bindItem shrinks non-matching rows to zero height.
 */
package app.devices

import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import app.form.LoginView
import app.group.NeighborInfo
import app.group.RowGroup
import app.menu.filter.Router
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.StyleIds
import app.resources.ViewIds
import com.garlevan.android.tikapp.activities.MainActivity
import dialogs.GroupEditDialog
import dialogs.RouterEditDialog
import app.touch.CellCallbacks
import app.touch.ItemTouchAdapter
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Collections
import java.util.Locale

/**
 * isDragEnabled, moveItem, onItemDismissed and commitChangesAsync override ItemTouchAdapter
 * members, so drag handling reaches this class through them.
 */
class DeviceListAdapter(val loginView: LoginView) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemTouchAdapter {

    /**
     * Rows in display order. reloadItems rebuilds this list, while moveItem and collapseGroup
     * change it in place and send the matching range notification.
     */
    val items: MutableList<ListItem> = ArrayList()
    /**
     * Trimmed search text. When it is non-empty, grouped mode also lists devices under collapsed
     * groups, and bindItem shrinks rows whose text does not contain it.
     */
    private var filter: String = ""
    /**
     * Rows whose sort links were changed by dragging and not yet saved. Keys are the group id for
     * group moves and the device parentId for device moves, so a row touched by several steps is
     * stored once.
     */
    private val pendingChanges = HashMap<Long, ListItem>()

    /**
     * Swiping removes no rows; the list is left as it is.
     */
    override fun onItemDismissed(position: Int) {
    }

    override fun isDragEnabled(): Boolean {
        // Dragging is allowed only in the default sort and while no CDB file is in use.
        return loginView.isDefaultSort && !MainActivity.isCdbMode()
    }

    /**
     * Returns false to refuse a step, leaving the list unchanged. Sort order is a chain in which
     * each row stores the id of the row after it, with 0 ending the chain. A step therefore
     * rewrites the links of the moved row and of its old and new neighbours.
     */
    override fun moveItem(oldPosition: Int, newPosition: Int): Boolean {
        val itemToMove = items[oldPosition]
        val previousItem = items.getOrNull(oldPosition - 1)
        val nextItem = items.getOrNull(oldPosition + 1)
        // targetEnd and targetStart index the rows that will sit just before and just after the
        // moved row. Down from 2 to 3: before is items[3], after is items[4]. Up from 3 to 2:
        // before is items[1], after is items[2].
        val targetEnd = if (oldPosition < newPosition) newPosition else newPosition - 1
        val targetStart = if (oldPosition < newPosition) newPosition + 1 else newPosition
        val targetBeforeItem = items.getOrNull(targetEnd)
        val targetAfterItem = items.getOrNull(targetStart)

        if (itemToMove.type == ListItem.ItemType.GROUP && itemToMove.group != null) {
            if (oldPosition < newPosition) {
                // Moving down, a group may land at the end of the list, above another group
                // header, or in front of a priority-0 device that follows a device row; any other
                // position is refused.
                if (targetAfterItem?.type != ListItem.ItemType.GROUP && targetAfterItem?.type != null &&
                    (targetAfterItem.routerboard?.priority != 0L || targetBeforeItem?.type != ListItem.ItemType.ROUTERBOARD)) {
                    return false
                }
            } else if (targetBeforeItem?.type != ListItem.ItemType.GROUP && targetBeforeItem != null) {
                return false
            }
            // Earlier recorded rows are dropped before this move's rows are stored.
            pendingChanges.clear()

            // Step down with group rows A, B, C, D and B moving from 1 to 2: A links to C, C links
            // to B and B links to D. This matches the order A, C, B, D after the swap.
            if (oldPosition < newPosition) {
                if (previousItem?.type == ListItem.ItemType.GROUP) {
                    previousItem.setSortOrder(targetBeforeItem?.groupId ?: 0L)
                }
                if (targetBeforeItem != null && previousItem?.type == ListItem.ItemType.GROUP) {
                    targetBeforeItem.setSortOrder(itemToMove.groupId)
                }
                itemToMove.setSortOrder(targetAfterItem?.groupId ?: 0L)
            } else {
                if (targetBeforeItem != null && previousItem?.type == ListItem.ItemType.GROUP) {
                    targetBeforeItem.setSortOrder(itemToMove.groupId)
                }
                if (targetAfterItem != null && previousItem?.type == ListItem.ItemType.GROUP) {
                    targetAfterItem.setSortOrder(nextItem?.groupId ?: 0L)
                }
                itemToMove.setSortOrder(previousItem?.groupId ?: 0L)
            }

            // Track changed items
            if (previousItem != null) pendingChanges[previousItem.groupId] = previousItem
            if (nextItem != null) pendingChanges[nextItem.groupId] = nextItem
            if (targetBeforeItem != null) pendingChanges[targetBeforeItem.groupId] = targetBeforeItem
            if (targetAfterItem != null) pendingChanges[targetAfterItem.groupId] = targetAfterItem
            pendingChanges[itemToMove.groupId] = itemToMove

            // Exchanging two adjacent positions equals a one-step move, which the link updates
            // above assume.
            Collections.swap(items, oldPosition, newPosition)
            notifyItemMoved(oldPosition, newPosition)
            return true
        } else if (itemToMove.type == ListItem.ItemType.ROUTERBOARD && itemToMove.routerboard != null) {
            val groupIdBefore = itemToMove.groupId
            // If the row after the target is a group header, the row before decides. Moving a
            // group-5 device down past the group's last device puts group 7's header after it, so
            // 5 is compared with 5 and the step is allowed. Moving the first device of group 5 up
            // onto its header compares the previous group's id and is refused.
            val groupIdAfter = if (targetAfterItem?.type == ListItem.ItemType.GROUP) targetBeforeItem?.groupId ?: 0L else targetAfterItem?.groupId ?: 0L

            if (groupIdBefore != groupIdAfter) {
                return false
            }

            // Neighbours are relinked with setRouterboardSortOrder, which leaves group header rows
            // untouched; device links hold parentIds.
            if (oldPosition < newPosition) {
                previousItem?.setRouterboardSortOrder(targetBeforeItem?.routerboardId ?: 0L)
                targetBeforeItem?.setRouterboardSortOrder(itemToMove.routerboardId)
                itemToMove.setSortOrder(targetAfterItem?.routerboardId ?: 0L)
            } else {
                targetBeforeItem?.setRouterboardSortOrder(itemToMove.routerboardId)
                targetAfterItem?.setRouterboardSortOrder(nextItem?.routerboardId ?: 0L)
                itemToMove.setSortOrder(previousItem?.routerboardId ?: 0L)
            }

            // Track changed items
            if (previousItem != null && previousItem.type == ListItem.ItemType.ROUTERBOARD) {
                // Only device rows are recorded, keyed by parentId. Unlike the group branch,
                // earlier entries are kept.
                pendingChanges[previousItem.routerboardId] = previousItem
            }
            if (nextItem != null && nextItem.type == ListItem.ItemType.ROUTERBOARD) {
                pendingChanges[nextItem.routerboardId] = nextItem
            }
            if (targetBeforeItem != null && targetBeforeItem.type == ListItem.ItemType.ROUTERBOARD) {
                pendingChanges[targetBeforeItem.routerboardId] = targetBeforeItem
            }
            if (targetAfterItem != null && targetAfterItem.type == ListItem.ItemType.ROUTERBOARD) {
                pendingChanges[targetAfterItem.routerboardId] = targetAfterItem
            }
            pendingChanges[itemToMove.routerboardId] = itemToMove

            Collections.swap(items, oldPosition, newPosition)
            notifyItemMoved(oldPosition, newPosition)
            return true
        }

        // A row lacking the payload its type expects cannot move.
        return false
    }

    /**
     * Rebuilds items from the activity's lists. It sends no notification, so callers must notify
     * the adapter afterwards.
     */
    fun reloadItems() {
        items.clear()

        // sortBy 0 to 3 selects a flat list sorted by one attribute; any other value selects the
        // grouped, chain-ordered list.
        if (loginView.sortBy in 0..3) {
            val groups = ArrayList(loginView.activity.getRouterboardGroups())
            val devices = loginView.activity.getManagedRouterboards().toMutableList()

            // Map each device to its group name
            for (device in devices) {
                // priority holds the id of the device's group, so the matching group's title is
                // copied into moduleName for sorting by group.
                for (group in groups) {
                    if (group.groupId == device.priority) {
                        device.moduleName = group.title
                        break
                    }
                }
            }

            // Sort by selected attribute
            when (loginView.sortBy) {
                0 -> devices.sortBy { it.displayName }
                1 -> devices.sortBy { it.identityText }
                2 -> devices.sortBy { it.boardNameText }
                3 -> devices.sortBy { it.moduleName }
            }

            // Apply sort order
            if (!loginView.isSortAscending) {
                // The sort is always ascending, so descending order is its reverse.
                devices.reverse()
            }

            // Build items list without groups
            items.clear()
            // Only the first device with each parentId is kept, in sorted order, because
            // HashSet.add returns false for an id already seen.
            val seenIds = HashSet<Long>()
            val neighbors = devices.filter { seenIds.add(it.parentId) }

            for (neighbor in neighbors) {
                for (group in groups) {
                    if (group.groupId == neighbor.priority) {
                        neighbor.moduleName = group.title
                    }
                }
                // Flat rows carry no group, so their groupId is 0.
                items.add(ListItem(ListItem.ItemType.ROUTERBOARD, neighbor, null))
            }

        } else {
            // Any out-of-range sort value is stored back as -1.
            loginView.sortBy = -1
            val expandedGroupIds = ArrayList<Long>()

            for (item in items) {
                val grp = item.group
                if (grp != null && grp.isExpanded) {
                    expandedGroupIds.add(grp.groupId)
                }
            }

            val devices = loginView.activity.getManagedRouterboards().toMutableList()
            val groupList = ArrayList(loginView.activity.getRouterboardGroups())
            val emptyGroups = ArrayList<RowGroup>()

            for (group in groupList) {
                // Each group's devices are taken out of devices, so only ungrouped devices remain
                // after the loop.
                val groupDevices = devices.filter { it.priority == group.groupId }
                devices.removeAll(groupDevices)

                // level holds the device count, which the header shows through a plural string.
                group.level = groupDevices.size
                if (expandedGroupIds.contains(group.groupId)) {
                    group.isExpanded = true
                }

                // Skip groups without devices
                if (group.level == 0) {
                    // A group with no devices gets no header row.
                    Log.w("ManagedDevices", "Group ${group.title} has no devices. Group will be removed.")
                    val dbGroup = loginView.activity.getRouterboardGroups()?.first { it.groupId == group.groupId }
                    if (dbGroup != null) {
                        emptyGroups.add(dbGroup)
                    }
                    continue
                }

                items.add(ListItem(ListItem.ItemType.GROUP, null, group))

                // A non-empty filter also lists the devices of collapsed groups, so bindItem can
                // match them.
                if (group.isExpanded || filter.isNotEmpty()) {
                    // Device rows follow their header in the order NeighborInfo.orderByChain
                    // returns. They keep the group, so moveItem sees their group id.
                    val sorted = NeighborInfo.orderByChain(groupDevices)
                    for (device in sorted) {
                        items.add(ListItem(ListItem.ItemType.ROUTERBOARD, device as NeighborInfo, group))
                    }
                }
            }

            // Ungrouped devices come last, deduplicated by parentId as in the flat list, and carry
            // no group.
            val seenIds = HashSet<Long>()
            val neighbors = devices.filter { seenIds.add(it.parentId) }
            val chained = NeighborInfo.orderByChain(neighbors)
            for (neighbor in chained) {
                items.add(ListItem(ListItem.ItemType.ROUTERBOARD, neighbor as NeighborInfo, null))
            }
        }
    }

    /**
     * Copies and clears pendingChanges before starting the worker thread, so rows dragged during
     * the write are collected for the next commit.
     */
    override fun commitChangesAsync() {
        val changes = HashMap(pendingChanges)
        pendingChanges.clear()
        Thread { commitChanges(changes) }.start()
    }

    /**
     * Runs on a worker thread: it writes each row and reloads the activity's data, and only then
     * rebuilds the rows on the UI thread.
     */
    private fun commitChanges(changes: Map<Long, ListItem>) {
        for ((_, listItem) in changes) {
            // Group rows save only their RowGroup.
            if (listItem.type == ListItem.ItemType.GROUP) {
                loginView.activity.getAppDatabase()!!.routerboardGroupDao
                    .update(listItem.group)
                continue
            }
            val nb = listItem.routerboard
            // A device whose link is 0 ends its chain. The record findByGroupId returns for the
            // device's priority then gets this device's parentId as its nodeId, and it is saved
            // before the device itself.
            if (nb?.nodeId == 0L) {
                val groupNode = loginView.activity.getAppDatabase()?.routerboardDao?.findByGroupId(nb.priority)
                if (groupNode != null) {
                    groupNode.nodeId = nb.parentId
                    loginView.activity.getAppDatabase()?.routerboardDao?.update(groupNode)
                }
            }
            loginView.activity.getAppDatabase()?.routerboardDao?.update(listItem.routerboard)
        }

        // Groups are reloaded, then rows are rebuilt on the UI thread before the UI is told the
        // data changed.
        loginView.activity.reloadGroups()
        loginView.activity.loadRouterboards()
        // Adapter data and notifications must change on the UI thread, so both happen inside the
        // posted block.
        loginView.activity.runOnUiThread {
            reloadItems()
            notifyDataChanged()
        }
    }

    private fun notifyDataChanged() {
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * The view type is the enum ordinal, 0 for devices and 1 for groups; onCreateViewHolder maps
     * it back.
     */
    override fun getItemViewType(position: Int): Int = items[position].type.ordinal

    /**
     * Every bind resets visibility and height, because recycled holders keep whatever an earlier
     * row set.
     */
    fun bindItem(browseViewHolder: BaseViewHolder, index: Int) {
        browseViewHolder.headerLayout.visibility = View.VISIBLE
        val device = items[index]
        browseViewHolder.bind(device)

        if (filter.isNotEmpty()) {
            // Matching is case-insensitive, lowercasing with the ROOT locale and comparing against
            // the row's routerboard text. A group row has no routerboard, so its text is the word
            // null.
            val nb = device.routerboard.toString().lowercase(Locale.ROOT)
            val searchQuery = filter.lowercase(Locale.ROOT)
            if (!nb.contains(searchQuery)) {
                // -1 and 0 mean MATCH_PARENT width and zero height. A non-matching row stays in
                // the list, so positions do not shift, but it takes no space.
                browseViewHolder.headerLayout.layoutParams = LinearLayout.LayoutParams(-1, 0)
                return
            }
        }
        // -2 is WRAP_CONTENT, which restores the normal height.
        browseViewHolder.headerLayout.layoutParams = LinearLayout.LayoutParams(-1, -2)
    }

    /**
     * Any view type other than the device ordinal gets a group holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return if (viewType == ListItem.ItemType.ROUTERBOARD.ordinal) {
            val view = LayoutInflater.from(parent.context).inflate(LayoutIds.routerboardItem, parent, false)
            DeviceViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(LayoutIds.groupItem, parent, false)
            GroupViewHolder(view)
        }
    }

    /**
     * Only stores the text; rows are rebuilt or rebound by other calls.
     */
    fun setFilter(filterText: String) {
        filter = filterText.trim().toString()
        if (filter.isNotEmpty()) {
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Both holder types extend BaseViewHolder, so the cast holds for every holder this adapter
        // creates.
        val baseViewHolder = viewHolder as BaseViewHolder
        bindItem(baseViewHolder, position)
    }

    /**
     * Header row for a group: a tap toggles expansion and a long press opens the group editor.
     */
    inner class GroupViewHolder(view: View) : BaseViewHolder(view) {
        /**
         * Set by bind, so it refers to the group of the row last bound; the click handlers use it.
         */
        var group: RowGroup? = null
            private set
        private val nameText: TextView = view.findViewById(ViewIds.name)
        private val countText: TextView = view.findViewById(ViewIds.count)
        private val toggleIcon: ImageView = view.findViewById(ViewIds.expand)

        init {
            bodyLayout.setOnClickListener { view -> onGroupClick(view) }
            bodyLayout.setOnLongClickListener { view -> onGroupLongClick(view) }
            footerLayout.setOnClickListener { view -> onExpandClick(view) }
        }

        override fun onRecycled() {
        }

        /**
         * Removes this group's device rows without a full rebuild. In grouped mode those rows are
         * contiguous, so the first and last matching indices give the range. A header at 4 with
         * devices at 5, 6 and 7 removes 3 rows starting at 5.
         */
        override fun collapseGroup() {
            if (group != null && group?.isExpanded == true) {
                group?.isExpanded = false

                // First starts above any index and last starts at -1, so with no match last stays
                // below first and nothing is notified.
                var firstRemoved = items.size + 1
                var lastRemoved = -1
                var idx = 0

                for (item in items) {
                    val devGroupId = item.routerboard?.priority
                    val currentGroupId = group?.groupId
                    if (devGroupId == currentGroupId) {
                        if (firstRemoved > idx) firstRemoved = idx
                        if (lastRemoved < idx) lastRemoved = idx
                    }
                    idx++
                }

                items.removeAll { item ->
                    item.routerboard?.priority == group?.groupId
                }

                if (lastRemoved >= firstRemoved) {
                    loginView.activity.runOnUiThread {
                        notifyItemRangeRemoved(firstRemoved, lastRemoved - firstRemoved + 1)
                    }
                }
            }
        }

        override fun bind(listItem: ListItem) {
            val grp = listItem.group
            if (listItem.type == ListItem.ItemType.GROUP && grp != null) {
                group = grp
                headerLayout.visibility = View.VISIBLE

                nameText.text = grp.title
                // level is both the plural selector and the number shown.
                countText.text = loginView.activity.resources.getQuantityString(
                    StringIds.deviceCount,
                    grp.level,
                    grp.level
                )

                if (grp.isExpanded) {
                    toggleIcon.setImageResource(DrawableIds.expandLess)
                } else {
                    toggleIcon.setImageResource(DrawableIds.expandMore)
                }
            }
        }

        /**
         * Calls the outer adapter's notifyDataSetChanged, since this is an inner class.
         */
        private fun refreshParentAdapter() {
            notifyDataSetChanged()
        }

        /**
         * Toggles the flag on the activity's group object, which reloadItems reads back when it
         * rebuilds the rows. The holder's copy of the group is updated to match.
         */
        private fun onGroupClick(view: View) {
            val groupList = loginView.activity.getRouterboardGroups() ?: return

            for (grp in groupList) {
                if (grp.groupId == group!!.groupId) {
                    grp.isExpanded = !grp.isExpanded
                    group!!.isExpanded = grp.isExpanded
                    break
                }
            }

            reloadItems()
            loginView.activity.runOnUiThread {
                refreshParentAdapter()
            }
        }

        /**
         * Returning true consumes the long press, so the click listener does not also fire.
         */
        private fun onGroupLongClick(view: View): Boolean {
            group?.let {
                GroupEditDialog(loginView.activity, StyleIds.dialogTheme, it).show()
            }
            return true
        }

        private fun onExpandClick(view: View) {
            // No operation
        }
    }

    /**
     * Both row layouts must contain header, body and footer LinearLayouts; each holder looks them
     * up once.
     */
    abstract inner class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view), CellCallbacks {
        val headerLayout: LinearLayout = view.findViewById(ViewIds.header)
        val bodyLayout: LinearLayout = view.findViewById(ViewIds.body)
        val footerLayout: LinearLayout = view.findViewById(ViewIds.footer)

        /**
         * Shows the row's data; bindItem then sets the row's height from the filter.
         */
        abstract fun bind(listItem: ListItem)
    }

    /**
     * Device row: a tap copies its details into the login form, and the footer opens an edit and
     * delete popup.
     */
    inner class DeviceViewHolder(view: View) : BaseViewHolder(view) {

        private var routerboard: NeighborInfo? = null
        private val addressText: TextView = view.findViewById(ViewIds.address)
        private val identityText: TextView = view.findViewById(ViewIds.identity)
        private val noteText: TextView = view.findViewById(ViewIds.note)
        private val descriptionText: TextView = view.findViewById(ViewIds.agent)
        private val groupText: TextView = view.findViewById(ViewIds.group)
        private val descriptionLayout: LinearLayout = view.findViewById(ViewIds.agentContainer)
        private val groupPadding: View = view.findViewById(ViewIds.groupPadding)
        private val editIcon: ImageView = view.findViewById(ViewIds.edit)

        /**
         * The popup is built once per holder and reused. Its actions read routerboard, so they act
         * on whichever row is currently bound.
         */
        init {
            bodyLayout.setOnClickListener { view -> onDetailsClick(view) }

            val popupMenu = PopupMenu(
                ContextThemeWrapper(loginView.activity, StyleIds.popupTheme),
                editIcon
            )
            val menu = popupMenu.menu
            val editItem = menu.add(ResourceIds.edit)
            val deleteItem = menu.add(ResourceIds.delete)

            editItem.setOnMenuItemClickListener { item -> onEditMenuItem(item) }
            deleteItem.setOnMenuItemClickListener { item -> onDeleteMenuItem(item) }
            footerLayout.setOnClickListener { view -> onMenuButtonClick(popupMenu, view) }
        }

        override fun onRecycled() {
        }

        override fun collapseGroup() {
        }

        override fun bind(listItem: ListItem) {
            val nb = listItem.routerboard
            if (listItem.type == ListItem.ItemType.ROUTERBOARD && nb != null) {
                headerLayout.visibility = View.VISIBLE
                routerboard = nb
                // Stored bytes are decoded with the charset named by Router.encoding.
                val identity = try {
                    String(nb.identityBytes, Charset.forName(Router.encoding))
                } catch (e: UnsupportedEncodingException) {
                    String(nb.identityBytes, Charsets.UTF_8)
                }
                val boardName = try {
                    String(nb.boardNameBytes, Charset.forName(Router.encoding))
                } catch (e: UnsupportedEncodingException) {
                    String(nb.boardNameBytes, Charsets.UTF_8)
                }

                addressText.text = nb.displayName
                identityText.text = identity
                noteText.text = boardName
                descriptionText.text =
                    loginView.activity.getString(ResourceIds.viaRomon, nb.description)

                // The via line appears only when the device has a description.
                if (nb.hasDescription()) {
                    descriptionLayout.visibility = View.VISIBLE
                } else {
                    descriptionLayout.visibility = View.GONE
                }

                val groupId = nb.priority
                groupText.visibility = View.GONE
                // Priority values 0 and -1 hide the group indent; any other value shows it.
                groupPadding.visibility = if (groupId == 0L || groupId == -1L)
                    View.GONE
                else
                    View.VISIBLE
            }
        }

        /**
         * Fills the login tab from the bound device: display name, identity, version and board
         * name go to the connect, login, password and note fields. The pager then switches to page
         * 0.
         */
        private fun showCredentials() {
            routerboard?.let { nb ->
                val identity = try {
                    String(nb.identityBytes, Charset.forName(Router.encoding))
                } catch (e: UnsupportedEncodingException) {
                    String(nb.identityBytes, Charsets.UTF_8)
                }
                val version = try {
                    String(nb.versionBytes, Charset.forName(Router.encoding))
                } catch (e: UnsupportedEncodingException) {
                    String(nb.versionBytes, Charsets.UTF_8)
                }
                val boardName = try {
                    String(nb.boardNameBytes, Charset.forName(Router.encoding))
                } catch (e: UnsupportedEncodingException) {
                    String(nb.boardNameBytes, Charsets.UTF_8)
                }
                val loginTab = loginView.activity.loginDetails
                loginTab.connectToEditText.setText(nb.displayName)
                loginTab.loginEditText.setText(identity)
                loginTab.passwordEditText.setText(version)
                loginTab.noteEditText.setText(boardName)
                loginView.activity.view_pager.currentItem = 0
                // The agent field is filled only while MainActivity.romonEnabled is set.
                if (MainActivity.romonEnabled) {
                    loginTab.romonAgent.setText(nb.description)
                }
            }
        }

        /**
         * Runs on the worker thread started by onDeleteMenuItem.
         */
        private fun deleteRouterboard() {
            routerboard?.let { nb ->
                removeRouterboard(nb)
                // With a CDB file, each deletion schedules the file save.
                if (MainActivity.isCdbMode()) {
                    loginView.activity.scheduleSave()
                }
            }
        }

        private fun onDetailsClick(view: View) {
            loginView.activity.runOnUiThread {
                showCredentials()
            }
        }

        private fun onEditMenuItem(item: MenuItem): Boolean {
            routerboard?.let { nb ->
                RouterEditDialog(loginView.activity, StyleIds.dialogTheme, nb).show()
            }
            return false
        }

        /**
         * Deletion touches the database, so it runs off the UI thread.
         */
        private fun onDeleteMenuItem(item: MenuItem): Boolean {
            Thread { deleteRouterboard() }.start()
            return false
        }

        private fun onMenuButtonClick(popupMenu: PopupMenu, view: View) {
            loginView.activity.runOnUiThread {
                popupMenu.show()
            }
        }

        /**
         * Unlinks the device from its chain: the device before it in the managed list inherits its
         * nodeId. If A links to B and B links to C, deleting B leaves A linking to C. A device
         * that is first in the list, or absent from it, has no predecessor, and no link changes.
         */
        fun removeRouterboard(nb: NeighborInfo) {
            loginView.activity.getAppDatabase()?.routerboardDao?.delete(nb)
            val index = loginView.activity.getManagedRouterboards().indexOf(nb)
            val getPrevious = loginView.activity.getManagedRouterboards().getOrNull(index - 1)

            if (getPrevious != null) {
                getPrevious.nodeId = nb.nodeId
                loginView.activity.getAppDatabase()?.routerboardDao?.update(getPrevious)
            }

            loginView.activity.getManagedRouterboards().remove(nb)
            loginView.activity.refreshManaged()
        }
    }

    /**
     * One row: a device, a group header, or in grouped mode a device that also carries its group.
     */
    class ListItem(
        val type: ItemType,
        val routerboard: NeighborInfo?,
        val group: RowGroup?
    ) {
        enum class ItemType {
            ROUTERBOARD,
            GROUP
        }

        /**
         * 0 when the row has no group, as for flat and ungrouped device rows.
         */
        val groupId: Long
            get() = if (group != null) group.groupId else 0L

        /**
         * A device is identified by its parentId; this is 0 when the row has no device.
         */
        val routerboardId: Long
            get() = if (routerboard != null) routerboard.parentId else 0L

        /**
         * A device row changes nodeId even when it also carries a group; a group's parentId
         * changes only on header rows.
         */
        fun setSortOrder(value: Long) {
            if (routerboard != null) {
                routerboard.nodeId = value
            } else if (group != null) {
                group.parentId = value
            }
        }

        /**
         * Does nothing on header rows, so group links stay as they are.
         */
        fun setRouterboardSortOrder(value: Long) {
            if (routerboard != null) {
                routerboard.nodeId = value
            }
        }
    }
}
