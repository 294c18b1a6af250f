/*
 * Shows objects fetched over a router connection in a RecyclerView. startLoading starts an
 * ObjectListPoller whose updates fill itemsById, keyed by message index. refreshItems then sorts
 * those entries with FieldComparator into orderedMessages, which the adapter reads for counts, ids
 * and binding. A row is drawn one of three ways: as table cells when isTableMode is set, as a
 * scanner row with a signal bar and flags when the filter's title is "Scanner", or as plain text
 * otherwise. Row actions come from the filter's context menus. An action either sends a message at
 * once or first shows a dialog of editable fields, and buildTableText writes the same ordered rows
 * out as padded text.
 */
package app.interfaces

import app.columns.getListNames
import android.util.SparseArray
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import app.columns.ColumnConfig
import app.files.QuickFilterFragment
import app.menu.ConfigGroup
import app.menu.FormField
import app.menu.filter.Router
import app.menu.message.Message
import app.menu.message.MsgField
import app.menu.message.PendingRequest
import R.FieldFormatter
import app.queue.RouterConnection
import app.resources.AttrIds
import app.resources.LayoutIds
import app.resources.ViewIds
import R.ConfigSession
import R.DisplayItem
import R.MessageItem
import app.sort.FieldComparator
import app.sync.ObjectListPoller
import com.garlevan.android.tikapp.activities.MainActivity
import app.codes.NovaValue as Nova
import app.codes.NovaWireless
import com.garlevan.android.tikapp.views.fields.FieldView

import java.util.LinkedList
import java.util.Vector

/**
 * Filter, config, connection and activity are read from the fragment each time they are used,
 * never stored, so a change to them shows at the next bind or load.
 */
class WirelessListAdapter(val fragment: QuickFilterFragment) :
    RecyclerView.Adapter<WirelessListAdapter.BaseHolder>() {
    /**
     * Used both when holders are created and when they are bound. bindItem casts the holder to the
     * type chosen at creation, so after changing this, existing holders must be recreated before
     * the next bind.
     */
    var isTableMode = false
    /**
     * Picks the detailed layouts in onCreateViewHolder, and in table rows a larger text size and
     * cells widened by DisplayScale.rowScale.
     */
    var isDetailed = false
    /**
     * Passed to FieldComparator in refreshItems; a change takes effect only at the next refresh.
     */
    var sortItem: FormField? = null
    /**
     * Replaced on every startLoading; only this class can assign it.
     */
    var loader: ObjectListPoller? = null
        private set
    /**
     * Only scanner rows read this, to show or hide their flags line.
     */
    var isShowDetails = false
    /**
     * Latest item per message index. A later update with the same index overwrites the earlier
     * item, so a polled object keeps one row. Cleared by startLoading.
     */
    private val itemsById = SparseArray<MessageItem>()
    /**
     * Sorted snapshot that getItemCount, getItemId and bindItem index into; only refreshItems
     * replaces its contents.
     */
    private val orderedMessages = LinkedList<MessageItem>()
    /**
     * A single type for every row, fixed in init.
     */
    private var viewType = VIEW_TYPE_DEFAULT
    /**
     * Starts from FieldComparator.legacyOrder and, like sortItem, is applied at the next
     * refreshItems.
     */
    var isSortAscending = FieldComparator.legacyOrder
    /**
     * Pixel widths per column key of the form name::tab. init fills them and TableRowHolder.bind
     * adds any it lacks. The same map is shared by every table row, so cells in one column line
     * up.
     */
    var columnWidths = HashMap<String, Int>()
        private set
    /**
     * True only while a poller exists and reports that it is running.
     */
    val isLoading: Boolean
        get() = loader != null && loader!!.isRunning
    /**
     * Adds one popup entry per context menu of the row's definition. A menu whose action can't be
     * found in its group and tab gets no entry.
     */
    fun showRowMenu(anchor: View, connection: RouterConnection, listItem: DisplayItem) {
        val popupMenu = PopupMenu(fragment.activity, anchor)
        val menu = popupMenu.menu
        for (menuField in listItem.definition.contextMenus) {
            val group = menuField.group
            val open = menuField.open
            val defaultTab = menuField.tab
            val action: ConfigGroup = listItem.definition.service!!.findActionInTab(group, open, defaultTab) ?: continue
            // Everything below runs on click, so the action, mappings and row values are read at
            // that moment.
            menu.add(menuField.name).setOnMenuItemClickListener { menuItem ->
                val fieldViews = ArrayList<FieldView>()
                val activity = fragment.activity
                val layout = LinearLayout(activity)
                layout.orientation = LinearLayout.VERTICAL
                // Padding of 16 density units; at density 2.0 this is 32 px on each side.
                val padding = (MainActivity.density * 16).toInt()
                layout.setPadding(padding, padding, padding, padding)
                // Auto-start menus send the action right away. Each mapping copies the row's value
                // under its source key into the action field named by its destination.
                if (menuField.isAutoStart) {
                    val message = Message(true, action.getCommand(), action.getPath())
                    var f = 0
                    val mappings = menuField.listeners
                    while (f < mappings.size) {
                        val mapping = mappings[f]
                        val field = action.findFieldByName(mapping.dst)
                        val value = listItem.findByKey(mapping.src)
                        // The raw value goes under the field's own id, and then each extra id of
                        // the field gets the value's part for that id.
                        message.setField(field!!.id, value.rawValue)
                        for (nova in field.ids) {
                            message.setField(nova, value.getValue(nova))
                        }
                        f++
                    }
                    val request = PendingRequest(message)
                    // A reply that hasIdentity is shown as its errorMessage in a toast, posted to
                    // the UI thread. It is dropped if the fragment no longer has an activity.
                    request.setCallback(object : PendingRequest.Callback {
                        override fun onMessage(msg: Message) {
                            if (msg.hasIdentity()) {
                                (fragment.activity)?.runOnUiThread { Toast.makeText(fragment.activity, msg.errorMessage, Toast.LENGTH_SHORT).show() }
                            }
                        }
                    })
                    connection.sendHandler(request)
                } else {
                    // Otherwise a dialog is built with one FieldView per mapping, filled in from
                    // the row, so the values can be edited before sending.
                    var f = 0
                    val mappings = menuField.listeners
                    while (f < mappings.size) {
                        val mapping = mappings[f]
                        val field = action.findFieldByName(mapping.dst)
                        // A field with a value node first takes its values from the row
                        // definition's field of the source name, before its view is created from
                        // it.
                        if (field!!.hasValueNode()) {
                            val source = listItem.definition
                                .findFieldByName(mapping.src)
                            field.copyValuesFrom(source!!)
                        }
                        val fieldField = FieldView.createFromField(fragment.activity, field, connection.getServiceManager())
                        layout.addView(fieldField)
                        fieldViews.add(fieldField)
                        // Prefills the view with the row's current value for the source key.
                        fieldField.setValue(listItem.findByKey(mapping.src))
                        f++
                    }
                    // Cancel only closes the dialog; nothing is sent.
                    val builder = AlertDialog.Builder(fragment.activity!!)
                    builder.setView(layout)
                    builder.setNegativeButton(android.R.string.cancel, null)
                    builder.setPositiveButton(
                        android.R.string.ok
                    ) { dialog, which ->
                        val message = Message(true, action.getCommand(), action.getPath())
                        for (fieldField in fieldViews) {
                            message.setField(fieldField.field.id, fieldField.value)
                            for ((key, value) in fieldField
                                .listValue
                                .values
                            ) {
                                // Keys of the list value must be Nova ids; any other key fails
                                // this cast.
                                val msgField = MsgField(key as Nova, value)
                                message.addField(msgField)
                            }
                        }
                        val request = PendingRequest(message)
                        request.setCallback(object : PendingRequest.Callback {
                            override fun onMessage(msg: Message) {
                                if (msg.hasIdentity()) {
                                    (fragment.activity)?.runOnUiThread { Toast.makeText(fragment.activity, msg.errorMessage, Toast.LENGTH_SHORT).show() }
                                }
                            }
                        })
                        connection.sendHandler(request)
                    }
                    builder.show()
                }
                false
            }
        }
        popupMenu.show()
    }

    /**
     * Needs fragment.connection to be set. Elements of params that are not MsgField are dropped
     * before starting. orderedMessages is left alone here, so old rows stay visible until the
     * first update refreshes the list.
     */
    fun startLoading(params: List<*>) {
        itemsById.clear()
        // Stops a running poller first, so two pollers never feed itemsById at once.
        if (isLoading && loader != null) {
            loader!!.stop()
        }
        loader = ObjectListPoller(fragment.connection!!, fragment.filter)
        loader!!.setListener(object : ObjectListPoller.Listener {
            // Each message in newStdObjs becomes a MessageItem stored under its index. Messages
            // with no index (-1) get -2, -3, -4 and so on in listing order.
            override fun onUpdate(stdObjs: LinkedList<Message>, newStdObjs: Array<Message>) {
                var pseudo = -2
                for (message in newStdObjs) {
                    if (message.index == -1) {
                        // Pseudo identity for entries without one, kept below -1 so it never
                        // matches a real index; each listing numbers them alike, so the same
                        // entry of the next poll replaces its row
                        message.index = pseudo--
                    }

                    val item = MessageItem(message, fragment.filter)
                    itemsById.put(message.index, item)
                }
                // Only the first new message is passed to the fragment.
                if (newStdObjs.isNotEmpty()) {
                    fragment.onValueChanged(newStdObjs.first())
                }
                // Runs after every update, even an empty one, so the visible order always follows
                // itemsById.
                refreshItems()
            }

            // Shows the reason and resets the action bar on the UI thread. itemsById and the
            // current rows are kept.
            override fun onError(reason: String) {
                (fragment.activity)?.runOnUiThread {
                    Toast.makeText(fragment.activity, reason, Toast.LENGTH_SHORT).show()
                    fragment.resetActionBar()
                }
            }

            override fun onStarted(stdObjs: Int) {
                (fragment.activity)?.runOnUiThread { fragment.showListState() }
            }

            override fun onFinished(stdObjs: LinkedList<Message>) {
                (fragment.activity)?.runOnUiThread { fragment.resetActionBar() }
            }
        })
        // Safe call: the listener above has already been set on this new poller before it starts.
        loader?.start(params.filterIsInstance<MsgField>())
    }

    /**
     * Stops polling but keeps itemsById and the shown rows.
     */
    fun stopLoading() {
        if (loader != null) {
            loader!!.stop()
        }
    }

    override fun getItemCount(): Int {
        return orderedMessages.size
    }

    /**
     * The message index serves as the stable id, which is what setHasStableIds in init relies on.
     * Pseudo indices are negative, and a position outside the list gives -1.
     */
    override fun getItemId(i: Int): Long {
        return if (isTableMode) {
            val item = orderedMessages.getOrNull(i) ?: return -1L
            item.messageSource.index.toLong()
        } else {
            val item = orderedMessages.getOrNull(i) ?: return -1L
            item.messageSource.index.toLong()
        }
    }

    /**
     * Every row reports the type chosen in init; table mode ignores it and always makes table
     * rows.
     */
    override fun getItemViewType(position: Int): Int {
        return viewType
    }

    /**
     * Columns are the filter's items that the column config contains, in filter order. Each width
     * starts at the title length and grows to the longest cell. Example: title "name" with cells
     * "ab" and "router1" gives width 7, header "| name    |", separator "+---------+" and row "|
     * router1 |".
     */
    fun buildTableText(): String {
        val rows = Vector<Any?>()
        val widths = Vector<Int?>()
        // Column config comes from the fragment, else from the shared database (created if
        // missing), else a fresh one loaded from the filter.
        val lc = fragment.config ?: if (MainActivity.listConfigDatabase != null) {
            MainActivity.listConfigDatabase!!.getOrCreateConfig(fragment.filter)
        } else {
            ColumnConfig().also { it.loadFromMap(fragment.filter) }
        }

        // Compute proper widths
        val fields = Vector<FormField?>()
        run {
            var i = 0
            val formFields = fragment.filter.getItems()
            while (i < formFields.size) {
                val field = formFields[i]
                if (lc.containsField(field.name)) {
                    fields.add(field)
                    widths.add(field.name.length)
                }
                i++
            }
        }
        for (item in orderedMessages) {
            val cells = Vector<String?>()
            // Each row is resolved once. Its cells are stored in column order, so widths[index]
            // stays aligned with fields.
            val d = ConfigSession.fromResolved(item.messageSource, fragment.filter, true)
            var index = 0
            for (field in fields) {
                val value = d.findMatchingEntry(field)
                val text = value.displayText
                val width = widths[index]!!
                if (text.length > width) {
                    widths[index] = text.length
                }
                cells.addElement(text)
                index++
            }
            rows.addElement(cells)
        }

        // Generate text
        val result = StringBuilder()
        // Header line: each title is padded to its column width between "| " and " |".
        result.append("|")
        var index = 0
        for (field in fields) {
            val title = field!!.name
            result.append(" " + title.padEnd(widths[index]!!) + " |")
            index++
        }
        result.append("\n")
        // Separator: width dashes plus "--+", covering the two spaces of padding around each cell.
        result.append("+")
        index = 0
        for (field in fields) {
            result.append("-".padEnd(widths[index]!!, '-') + "--+")
            index++
        }
        result.append("\n")
        // Body lines use the same padding as the header, so all columns align.
        for (rowObj in rows) {
            val cells = rowObj as Vector<String>
            result.append("|")
            index = 0
            for (cell in cells) {
                result.append(" " + cell.padEnd(widths[index]!!) + " |")
                index++
            }
            result.append("\n")
        }
        return result.toString()
    }

    override fun onBindViewHolder(holder: BaseHolder, i: Int) {
        bindItem(holder, i)
    }

    /**
     * Resolves the message at position i against the filter, then fills whichever holder type was
     * created for this mode and view type.
     */
    fun bindItem(vholder: BaseHolder, i: Int) {
        val j = orderedMessages[i]
        val dr = ConfigSession.fromResolved(j.messageSource, fragment.filter, true)
        val map = dr.getResolver(fragment.config)

        // Get list configuration
        val lc = fragment.config ?: if (MainActivity.listConfigDatabase != null) {
            MainActivity.listConfigDatabase!!.getOrCreateConfig(fragment.filter)
        } else {
            ColumnConfig().also { it.loadFromMap(fragment.filter) }
        }
        if (isTableMode) {
            val holder = vholder as TableRowHolder
            // The divider colour is looked up from the theme at each bind and is applied only to
            // dividers this bind creates.
            val typedValue = TypedValue()
            holder.background
                .context.theme
                .resolveAttribute(AttrIds.dividerColor, typedValue, true)
            holder.bind(
                map,
                fragment.filter,
                typedValue.data,
                columnWidths,
                isDetailed,
                lc
            )
            // A tap opens the row menu, anchored on the cells, only when the filter has context
            // menus and a connection exists.
            holder.background.setOnClickListener { v ->
                if (!fragment.filter.contextMenus.isEmpty() && fragment.connection != null) {
                    val connection = fragment.connection!!
                    showRowMenu(holder.customCells, connection, map)
                }
            }
        } else {
            if (vholder.getItemViewType() == VIEW_TYPE_SCANNER) {
                val holder = vholder as WirelessHolder
                val template = j.messageSource
                // The getInteger calls assert non-null, so a scanner message must carry both of
                // these integer fields.
                val signalStrength = template
                    .findField(Nova.U32Value(6))
                    .getInteger()!!
                val channelFreq = template
                    .findField(Nova.U32Value(8))
                    .getInteger()!!
                val mac =
                    template.findField(Nova.RawValue(1)).getBytes()
                val ssidUtf =
                    template.findField(NovaWireless.SCAN_SSID)
                        .toString()
                val rosStatus = template.findField(Nova.BoolValue(15)).isFlagged
                val isProtected = template.findField(Nova.BoolValue(7)).isFlagged
                val rosNetwork = template.findField(Nova.BoolValue(10)).isFlagged
                val nstreme = template.findField(Nova.BoolValue(11)).isFlagged
                val tdma = template.findField(Nova.BoolValue(16)).isFlagged
                val wds = template.findField(Nova.BoolValue(20)).isFlagged
                val rosWds = template.findField(Nova.BoolValue(21)).isFlagged
                // Each set flag adds its label followed by ", ", and the final ", " is cut. For
                // example "Active, Protected, " becomes "Active, Protected"; with no flags it
                // stays empty.
                var status = ""
                if (rosStatus) {
                    status += "Active, "
                }
                if (isProtected) {
                    status += "Protected, "
                }
                if (rosNetwork) {
                    status += "RouterOS network, "
                }
                if (nstreme) {
                    status += "Nstreme, "
                }
                if (tdma) {
                    status += "TDMA, "
                }
                if (wds) {
                    status += "WDS, "
                }
                if (rosWds) {
                    status += "Bridge, "
                }
                if (status.length > 2) {
                    status = status.substring(0, status.length - 2)
                }
                val macString = FieldFormatter.formatMacAddress(mac)
                var signal = 0
                // Maps the reading onto 0..100 for the bar: below -100 gives 0, -50 or more gives
                // 100, and in between it is 2 * (value + 100). For example, -70 gives 60.
                signal = if (signalStrength < -100) {
                    0
                } else if (signalStrength >= -50) {
                    100
                } else {
                    2 * (signalStrength + 100)
                }
                if (isShowDetails) {
                    holder.flagsText.text = status
                    holder.flagsView.visibility = View.VISIBLE
                } else {
                    holder.flagsView.visibility = View.GONE
                }
                // Names of the SSID and MAC fields. These have their own lines, so the secondary
                // text skips them, and each shows only if the column config contains it.
                val mainValueIds = arrayOf(
                    dr.findOrCreate(NovaWireless.SCAN_SSID).def.name,
                    dr.findOrCreate(Nova.RawValue(1)).def.name)
                val signalIds = dr.findOrCreate(Nova.U32Value(6)).def.name
                if (lc.containsField(mainValueIds[0])) {
                    holder.ssidText.text = ssidUtf
                    holder.ssidText.visibility = View.VISIBLE
                } else {
                    holder.ssidText.visibility = View.GONE
                }
                if (lc.containsField(mainValueIds[1])) {
                    holder.macText.text = macString
                    holder.macText.visibility = View.VISIBLE
                } else {
                    holder.macText.visibility = View.GONE
                }
                // Text and bar are shown or hidden together, following the config's choice for
                // this field.
                if (lc.containsField(signalIds)) {
                    holder.signalText.text = signalStrength.toString()
                    holder.signalText.visibility = View.VISIBLE
                    holder.signalBar.visibility = View.VISIBLE
                    holder.signalBar.progress = signal
                } else {
                    holder.signalText.visibility = View.GONE
                    holder.signalBar.visibility = View.GONE
                }

                // Lists every other field that is public, named, not a container, has text and is
                // in the column config, one "name: value" per line. Secret values are masked while
                // Router.hidePasswords is set.
                val text = StringBuilder()
                for (item in dr.items) {
                    val field = item.def
                    if (mainValueIds.contains(field.name)) {
                        continue
                    }
                    val content = item.displayText
                    if (field.isNonPublic ||
                        field.name.length == 0 ||
                        field.isContainerType
                    ) {
                        continue
                    }
                    if (!content.isEmpty() && lc.containsField(field.name)) {
                        var value = item.displayText
                        if (Router.hidePasswords && field.isSecret) {
                            value = "*****"
                        }
                        text.append(field.name + ": " + value + "\n")
                    }
                }
                // Drops the final newline so the text has no empty last line.
                if (text.endsWith("\n")) {
                    text.setLength(text.length - 1)
                }
                holder.secondaryText.text = text.toString()
                // The gear shows only when a menu could open, using the same test as the table row
                // click.
                if (!fragment.filter.contextMenus.isEmpty() && fragment.connection != null) {
                    holder.gearIcon.visibility = View.VISIBLE
                } else {
                    holder.gearIcon.visibility = View.GONE
                }
                holder.gearIcon.setOnClickListener { v ->
                    val connection = fragment.connection!!
                    showRowMenu(holder.gearIcon, connection, map)
                }
            } else {
// Default
                val holder = vholder as TextRowHolder
                // The plain row shows only the resolver's details text.
                val map = dr.getResolver(fragment.config)
                holder.itemText.text = map.details
            }
        }
    }

    /**
     * In table mode the type is ignored. Otherwise the type and isDetailed together pick one of
     * four layouts.
     */
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): BaseHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (isTableMode) {
            val view = inflater.inflate(LayoutIds.tableRow, parent, false)
            return TableRowHolder(view)
        } else {
            if (i == VIEW_TYPE_SCANNER) {
                val id = if (isDetailed) LayoutIds.scannerRowDetailed else LayoutIds.scannerRow
                val view = inflater.inflate(
                    id, parent, false
                )
                return WirelessHolder(view)
            } else {
                val id = if (isDetailed) LayoutIds.textRowDetailed else LayoutIds.textRow
                val itemView = inflater.inflate(
                    id, parent, false
                )
                return TextRowHolder(itemView)
            }
        }
    }

    /**
     * Only items with a recordMap are listed. They are sorted by the current sortItem and
     * direction into a new list, so the sort never reads orderedMessages while it is being
     * replaced.
     */
    fun refreshItems() {
        val messages = LinkedList<MessageItem>()
        for (i in 0 until itemsById.size()) {
            val item = itemsById[itemsById.keyAt(i)]
            if (item.recordMap != null) {
                messages.add(item)
            }
        }
        val list = LinkedList<MessageItem>()
        list.addAll(messages.sortedWith(FieldComparator(fragment.filter, sortItem, isSortAscending)))
        // The rows are replaced on the UI thread, which the list reads them on; with no activity
        // no list shows them, so they are replaced here.
        val activity = fragment.activity
        if (activity == null) {
            orderedMessages.clear()
            orderedMessages.addAll(list)
            return
        }
        activity.runOnUiThread {
            orderedMessages.clear()
            orderedMessages.addAll(list)
            notifyDataSetChanged()
            // Once the new rows are in place, a pending navigation on the filter scrolls the list
            // to the bottom.
            if (fragment.filter.hasPendingNav()) {
                fragment.scrollToBottom()
            }
        }
    }

    /**
     * Every row layout must contain the background view; table rows use it as their click target.
     */
    abstract class BaseHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val background: LinearLayout = itemView.findViewById(ViewIds.background)
    }

    class TextRowHolder(itemView: View) : BaseHolder(itemView) {
        val itemText: TextView = itemView.findViewById(ViewIds.itemText)
        private val rightButton: ImageButton = itemView.findViewById(ViewIds.rightButton)
    }

    /**
     * Both scanner layouts must contain each of these ids; a missing one makes construction fail.
     */
    class WirelessHolder(itemView: View) : BaseHolder(
        itemView
    ) {
        val ssidText: TextView = itemView.findViewById(ViewIds.ssidText)
        val macText: TextView = itemView.findViewById(ViewIds.macText)
        val secondaryText: TextView = itemView.findViewById(ViewIds.secondaryText)
        val signalBar: ProgressBar = itemView.findViewById(ViewIds.signalBar)
        val signalText: TextView = itemView.findViewById(ViewIds.signalText)
        val flagsText: TextView = itemView.findViewById(ViewIds.flagsText)
        val flagsView: LinearLayout = itemView.findViewById(ViewIds.flagsView)
        val gearIcon: ImageView = itemView.findViewById(ViewIds.gearicon)
    }

    /**
     * Holds a row of cells that are reused from bind to bind.
     */
    class TableRowHolder(itemView: View) : BaseHolder(itemView) {
        val customCells: LinearLayout = itemView.findViewById(ViewIds.customCells)
        /**
         * A null item makes a header row in which every list name is shown as its own text.
         * Children alternate text view then divider, which is why pos moves by 2. Missing pairs
         * are added at the end and extra children are removed afterwards.
         */
        fun bind(
            item: DisplayItem?, cmap: ConfigGroup, dividerColor: Int, tableRowSizes: HashMap<String, Int>, detailed: Boolean, lc: ColumnConfig
        ) {
// Convert data to string map
            val map: MutableMap<String, String>
            if (item == null) {
                map = LinkedHashMap()
                val keys = cmap.getListNames(true, true)
                for (key in keys) {
                    map[key] = key
                }
            } else {
                map = item.buildValueMap(cmap.getItems(), true, lc)
            }

            val childCount = customCells.childCount
            var pos = 0
            for ((key, value) in map) {
// Create views
                val textView: TextView
                val divider: View
                if (pos < childCount) {
                    // Reuse assumes children at even indexes are TextViews, with a divider right
                    // after each.
                    val child = customCells.getChildAt(pos)
                    textView = child as TextView
                    divider = customCells.getChildAt(pos + 1)
                } else { // Create text view
                    textView = TextView(customCells.context)
                    textView.layoutParams = LinearLayout.LayoutParams(
                        (MainActivity.density * 120).toInt(),
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    run {
                        val padding = (MainActivity.density * 4).toInt()
                        textView.setPadding(padding, 0, padding, 0)
                    }

// Create divider
                    divider = View(customCells.context)
                    divider.layoutParams = LinearLayout.LayoutParams(
                        (MainActivity.density).toInt(),
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    divider.setBackgroundColor(dividerColor)
                    customCells.addView(textView)
                    customCells.addView(divider)
                }

// Get size
                val size: Int
                // A cached width wins. Otherwise the part of the key before "::" is looked up and
                // measured, or 120 is used if no field matches, then scaled by density. The result
                // is cached in the shared map, so later rows reuse it; at density 2 the fallback
                // is 240 px.
                if (tableRowSizes.containsKey(key)) {
                    size = tableRowSizes[key]!!
                } else {
                    val fieldName = key.split("::")[0]
                    val field = cmap.findFieldByName(fieldName)
                    val weight =
                        if (field != null) field.measure(DisplayScale.lineSpacing) else 120.0f
                    size = (MainActivity.density * weight).toInt()
                    tableRowSizes[key] = size
                }

// Configure and set the view
                val ratio = if (detailed) DisplayScale.rowScale else 1.0f
                if (divider.layoutParams != null) {
                    divider.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                }
                if (textView.layoutParams != null) {
                    textView.layoutParams.width = (size * ratio).toInt()
                }
                textView.text = value
                textView.setTextSize(
                    if (detailed) DisplayScale.mediumTextSize else DisplayScale.headerTextSize
                )
                // Moves past this cell and its divider.
                pos += 2
            } // Destroy leftover views
            run {
                // Removes from the end down to pos. For example, with 8 children and 3 keys, pos
                // is 6, so indexes 7 and 6 are removed.
                var remaining = childCount
                while (remaining > pos) {
                    customCells.removeViewAt(--remaining)
                }
            }
        }
    }

    /**
     * Only two row types exist; the table layout is not one of them.
     */
    companion object {
        private const val VIEW_TYPE_DEFAULT = 0
        private const val VIEW_TYPE_SCANNER = 1
    }

    init {
        // Set here, before any observer is registered, since RecyclerView rejects a change to
        // stable ids once the adapter has observers.
        setHasStableIds(true)
        // Only an exact title match selects scanner rows.
        if (fragment.filter.getTitle() == "Scanner") {
            viewType = VIEW_TYPE_SCANNER
        }

        // Set widths
        for (field in fragment.filter.getItems()) {
            // Only fields with width 10 or more get a preset width: the larger of the measured
            // size and the name length times commentTextSize, scaled by density. For example, a
            // measure of 80 against a name width of 48 gives 80, which is 160 px at density 2.
            if (field.width >= 10) {
                val weight = field.measure(
                    DisplayScale.lineSpacing
                )
                val width =
                    field.name.length * DisplayScale.commentTextSize
                columnWidths[field.name + "::" + field.mapTab] =
                    (Math.max(weight, width) * MainActivity.density).toInt()
            }
        }
    }
}
