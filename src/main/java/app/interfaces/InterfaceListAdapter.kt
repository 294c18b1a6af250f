/*
 * Feeds a RecyclerView with message-backed items in one of three row layouts: a detail row, a
 * plain text row, or a table row with one cell per column. Outside table mode a header sits at
 * position 0. orderedMessages holds the display order, and whenever tableMode is false every list
 * position is shifted by one for the header; getItemCount, getItemId, moveItem, commitChangesAsync
 * and bindRow all repeat that shift. bindRow builds each row's popup menu of actions. These
 * actions send PendingRequest messages and update the local lists and views in their reply
 * callbacks. A drag goes through moveItem, which reorders locally and records the move, and then
 * commitChangesAsync, which sends the move once and reverts it if the reply carries an identity.
 */
package app.interfaces

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.garlevan.android.tikapp.activities.MainActivity
import app.columns.ColumnConfig
import app.columns.SparseStore
import app.columns.TreeItem
import app.codes.NovaValue
import app.config.ConfigParser
import app.files.ItemFragment
import app.files.MessageListFragment
import app.menu.ColorTheme
import app.menu.ConfigGroup
import app.menu.filter.Router
import app.menu.message.Message
import app.menu.message.PendingRequest
import R.ConfigSession
import R.DisplayItem
import R.MessageItem
import R.MessageMap
import app.qrscan.DialogFactory
import app.resources.AttrIds
import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds
import app.touch.ItemTouchAdapter
import java.util.Collections
import java.util.Vector
import kotlin.math.ceil
import kotlin.math.log10
import kotlin.math.max

/**
 * The fragment may be null. Most calls through it use ?. and simply do nothing without it, so
 * actions that need the activity, its connection or its resources have no effect in that case.
 */
class InterfaceListAdapter(
    private val orderedMessages: Vector<MessageItem>, // Messages in display order
    var messages: MessageMap, // All objects; the list hands on each new map
    val cmap: ConfigGroup,
    private val fragment: MessageListFragment?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemTouchAdapter {

    /**
     * View types returned by getItemViewType. TYPE_HEADER is only produced for position 0 when
     * tableMode is false.
     */
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ROW = 1
        private const val TYPE_TEXT = 2

        /**
         * Sizes and scales are read from DisplayScale once, when the companion is first touched,
         * and are shared by every adapter and view holder.
         */
        val headerTextSize: Float = DisplayScale.headerTextSize
        val mediumTextSize: Float = DisplayScale.mediumTextSize
        val largeTextSize: Float = DisplayScale.largeTextSize
        val smallTextSize: Float = DisplayScale.smallTextSize
        val commentTextSize: Float = DisplayScale.commentTextSize
        val rowScale: Float = DisplayScale.rowScale
        val lineSpacing = DisplayScale.lineSpacing
        /**
         * Indent per nesting level in dp for detail rows. Table rows use 16 dp per level in
         * setLevel instead.
         */
        val levelWidth = 32
    }

    /**
     * Any change, even to the same value, empties the selection. The setter does not notify the
     * list, so rows keep their old click listeners and highlights until they are bound again.
     */
    var selectionMode: Boolean = false
        set(value) {
            selectedItems.clear()
            field = value
        }

    /**
     * Decides whether the header row exists, so switching it moves every row position by one and
     * changes which holder type onCreateViewHolder builds.
     */
    var tableMode: Boolean = false
    var largeText: Boolean = false
    var showFlags = false
    var showComments = false
    var showName = false
    var canMove = true

    /**
     * Supplies the header title, key and counts, the ordering field for detail rows, the drag
     * switch, and per-field SparseStore caches used for rate computation. bindRow dereferences it
     * with !! for structural fields.
     */
    var searchInfo: TreeItem? = null

    /**
     * Set by moveItem during a drag and cleared by commitChangesAsync. A null value marks the next
     * moveItem call as the first step of a new drag.
     */
    private var pendingMove: MessageItem? = null

    /**
     * Fixed in init: TYPE_TEXT when the config group is in text mode, TYPE_ROW otherwise.
     * tableMode is checked before it in onCreateViewHolder and bindRow, so table mode wins over
     * both.
     */
    private var viewType = TYPE_ROW
    /**
     * Changed only by the OK button of the dialog from makeRenameClickListener. A non-blank value
     * makes the header show the shown/total count.
     */
    var filter: String = ""
        private set
    /**
     * Pixel widths of table columns, keyed by column name, "::" and map tab. It is filled in init
     * and extended lazily by InterfaceViewHolder.bindCells for keys it has not seen.
     */
    val rowSizes = HashMap<String, Int>()

    /**
     * Holds item indices toggled by the row click listener in selection mode. Rows are highlighted
     * when their session countValue is in this list.
     */
    val selectedItems = arrayListOf<Int>()

    /**
     * Message indices, not list positions: the dragged item and the item it now sits before, or -1
     * when it sits at the end. Both fields go back to -1 after commitChangesAsync sends them.
     */
    private var moveFrom = -1
    private var moveTo = -1
    /**
     * List position, without the header offset, where the current drag began. It is only written
     * on the first moveItem call of a drag, so it is the target for undoing the whole drag.
     */
    private var dragStart = -1

    /**
     * Precomputes widths for every live column at least 10 wide. Narrower columns are left for
     * bindCells to measure on demand.
     */
    init {
        if (cmap.isTextMode)
            viewType = TYPE_TEXT

        // Width is the larger of the measured content and the column name length times
        // commentTextSize, converted to pixels. For example, a name of 8 characters with a size of
        // 12 gives 96; if measure returns 80, 96 wins, and at density 2 the stored width is 192
        // px.
        for (column in cmap.liveItems) {
            if (column.width < 10) continue
            val measured = column.measure(InterfaceListAdapter.Companion.lineSpacing)
            val nameWidth = column.name.length * InterfaceListAdapter.Companion.commentTextSize
            val widest = max(measured, nameWidth)
            val px = (MainActivity.Companion.density * widest).toInt()

            rowSizes[column.name + "::" + column.mapTab] = px
        }

        // Ids come from getItemId, which uses the message index, so a row keeps its id when drags
        // reorder the list.
        setHasStableIds(true)
        moveFrom = -1
        moveTo = -1
    }

    /**
     * Whether the listener toggles selection or opens the item is decided when the listener is
     * built, at bind time. A later change of selectionMode only takes effect once the row is bound
     * again.
     */
    fun makeRowClickListener(glic: DisplayItem): View.OnClickListener {
        if (selectionMode) {
            return View.OnClickListener {
                // The toggled value is the item's index, and the whole list is redrawn so the
                // highlight in bindRow follows.
                if (selectedItems.contains(glic.index))
                    selectedItems.remove(glic.index)
                else
                    selectedItems.add(glic.index)
                notifyDataSetChanged()
            }
        } else {
            return View.OnClickListener {
                val itemFragment = ItemFragment()
                itemFragment.setGli(glic)

                // The item fragment starts from defaults built from the item's definition, not
                // from the values shown in the row. It is then given the activity connection,
                // which may be null.
                val emptyItem = ConfigSession.buildDefaults(glic.definition)
                itemFragment.setItem(emptyItem)

                val activity = fragment?.getNorlarixActivity()
                val connection = activity?.connection

                itemFragment.attachSession(connection)

                // Items without a parent group fall back to the default theme, while bindRow uses
                // the dirty theme as its fallback for icons.
                val icon = glic.parentGroup ?: ColorTheme.defaultTheme()
                itemFragment.state = icon
                fragment?.addChildFragment(itemFragment)
            }
        }
    }

    /**
     * The create-document flow only starts when Router.requestWriteStorage returns true for the
     * current activity.
     */
    fun openFile(fileName: String) {
        if (Router.requestWriteStorage(fragment?.getNorlarixActivity()))
            fragment?.getNorlarixActivity()?.startCreateDocument(fileName)
    }

    /**
     * Returns a listener that opens a dialog editing filter, prefilled with the current value. On
     * OK it stores the new text and then updates the tint of the given button and, for an empty
     * filter, clears the given count view.
     */
    fun makeRenameClickListener(button: ImageButton, view: TextView?): View.OnClickListener {
        return View.OnClickListener { clicked ->
            val builder = AlertDialog.Builder(clicked.context)
            builder.setTitle(ResourceIds.filter)

            val input = EditText(fragment?.getNorlarixActivity())
            val container = LinearLayout(fragment?.getNorlarixActivity())
            val margin = (MainActivity.Companion.density * 16).toInt()
            input.inputType = InputType.TYPE_CLASS_TEXT
            input.setText(filter)
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // The horizontal margin of 16 dp is set on the EditText inside a LinearLayout wrapper,
            // since the dialog view is the container.
            lp.setMargins(margin, 0, margin, 0)

            input.layoutParams = lp
            container.addView(input)
            builder.setView(container)

            builder.setPositiveButton(android.R.string.ok, { dialog, which ->
                filter = input.text.toString()

                // The search state is reset on a separate thread. The UI update below is posted
                // independently, so it is not ordered after the reset.
                Thread {
                    searchInfo?.reset()
                }.start()

                // The tint attribute depends on whether the filter is active: iconActiveTint for a
                // non-empty filter, iconTint for an empty one.
                fragment?.getNorlarixActivity()?.runOnUiThread {
                    val theme = fragment!!.getNorlarixActivity()!!.getTheme()

                    val value = TypedValue()

                    if (filter.isEmpty())
                        theme.resolveAttribute(AttrIds.iconTint, value, true)
                    else
                        theme.resolveAttribute(AttrIds.iconActiveTint, value, true)

                    val drawable = button.getDrawable()
                    drawable.setTint(value.data)
                    button.setImageDrawable(drawable)

                    if (filter.isEmpty())
                        view?.text = ""
                }
            })
            builder.setNegativeButton(android.R.string.cancel, { dialog, what ->
                dialog.cancel()
            })
            builder.show()
        }
    }

    /**
     * Shows item names in detail rows only when the search entries include the label owner's first
     * text field. With no searchInfo, the list is empty and showName becomes false.
     */
    fun updateSearchStatus() {
        val list = searchInfo?.disposable?.entries ?: arrayListOf<ColumnConfig.FieldEntry>()

        val labelField = cmap.labelOwner.firstText
        val match = list.firstOrNull {
            it.field == labelField
        }
        showName = match != null
        notifyDataSetChanged()
    }

    /**
     * Sends nothing unless a drag has been recorded and it actually changed the neighbor, that is,
     * moveFrom differs from moveTo. The request carries message indices, not list positions.
     */
    override fun commitChangesAsync() {
        if (pendingMove != null && moveFrom != moveTo) {
            val request = Message.createCommandMessage(cmap.getPath(), moveFrom, moveTo)
            val pending = PendingRequest(request)
            var fromPos = 0
            var position = 0

            // This maps the message index of the dragged item, saved by moveItem, back to its list
            // position. The list has already been reordered locally, so this is its position after
            // the drag. Undoing means moving it back to dragStart, where the drag began.
            for (message in orderedMessages) {
                val index = message.messageSource.index
                if (index == moveFrom) fromPos = position
                position++
            }

            // The positions are copied into locals because the fields are reset below, before the
            // reply can arrive.
            val movedTo = dragStart
            val movedFrom = fromPos

            // In every reply handler in this class, a reply with an identity is treated as a
            // rejection, and reply.errorMessage is shown to the user.
            pending.setCallback { reply ->
                if (reply.hasIdentity()) {
                    fragment?.getNorlarixActivity()?.runOnUiThread {
                        Toast.makeText(fragment?.getNorlarixActivity(), reply.errorMessage, Toast.LENGTH_SHORT).show()

                        // Undo the local move when the router rejects it
                        orderedMessages.add(movedTo, orderedMessages.removeAt(movedFrom))
                        // List positions become adapter positions by adding one for the header
                        // outside table mode.
                        val shift = if (!tableMode) 1 else 0
                        notifyItemMoved(movedFrom + shift, movedTo + shift)
                        refreshPositions()
                    }
                }
            }
            // The pending state is cleared before sending, so a second call sends nothing until
            // moveItem runs again.
            moveFrom = -1
            moveTo = -1
            pendingMove = null

            ConfigParser.handler.sendHandler(pending)
        }
    }

    /**
     * Writes each item's list position into it. Table rows show this value as the row number, so
     * it has to be rerun after every reorder.
     */
    fun refreshPositions() {
        for (i in 0 until orderedMessages.size)
            orderedMessages[i].setOrder(i)
    }

    override fun onItemDismissed(position: Int) {

    }

    /**
     * Dragging needs canMove and a searchInfo whose isEnabled is true. A null searchInfo disables
     * dragging.
     */
    override fun isDragEnabled(): Boolean {
        if (!canMove || searchInfo?.isEnabled != true)
            return false
        return true
    }

    /**
     * Adapter positions arrive here, and the header offset is removed to index orderedMessages.
     * For example, outside table mode, dragging up from 3 to 2 gives target 1 and next 1, so
     * moveTo is the index of the item now at list position 1. Dragging down from 2 to 3 gives
     * target 2 and next 3, the item after the new slot.
     */
    override fun moveItem(fromPosition: Int, toPosition: Int): Boolean {
        val offset = if (!tableMode) 1 else 0
        val target: Int = toPosition - offset
        val next: Int = if (fromPosition >= toPosition && target >= 0) target else target + 1


        val moved = orderedMessages[fromPosition - offset]
        val fromId = moved.messageSource.index
        // When the moved item lands past the last element, -1 stands for "at the end".
        val toId = if (next < orderedMessages.size) orderedMessages[next].messageSource.index else -1

        moveFrom = fromId
        moveTo = toId
        // Only the first step of a drag records its start, because later steps find pendingMove
        // already set.
        if (pendingMove == null) dragStart = fromPosition - offset
        pendingMove = moved

        // Swap locally; commitChangesAsync (at the drop) sends the move to the router
        Collections.swap(orderedMessages, fromPosition - offset, target)
        notifyItemMoved(fromPosition, toPosition)
        refreshPositions()

        return true
    }

    /**
     * The checks run in a fixed order: header first, then table mode, then text rows, with detail
     * rows as the default. Each layout has a large-text variant chosen by largeText.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        if (viewType == TYPE_HEADER) {
            val layout = if (largeText) LayoutIds.headerLarge else LayoutIds.header
            val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            return HeaderViewHolder(view)
        }

        if (tableMode) {
            val layout = if (largeText) LayoutIds.tableRowLarge else LayoutIds.tableRow
            val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            return InterfaceViewHolder(view)
        }

        if (viewType == TYPE_TEXT) {
            val layout = if (largeText) LayoutIds.textRowLarge else LayoutIds.textRow
            val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            return TextViewHolder(view)
        }

        val layout = if (largeText) LayoutIds.detailRowLarge else LayoutIds.detailRow
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return DetailViewHolder(view)
    }

    /**
     * Uses the holder's adapterPosition rather than i to pick the item. Outside table mode,
     * position 0 binds the header and returns early.
     */
    fun bindRow(vholder: BaseViewHolder, i: Int) {
        val adapterPosition = vholder.adapterPosition
        if (adapterPosition == 0 && !tableMode) {
            val header = vholder as HeaderViewHolder

            header.titleView.text = searchInfo?.title ?: ""
            header.subtitleView.text = searchInfo?.key ?: ""

            if (searchInfo?.isVisible == true) {
                // Hidden is searchInfo.depth minus the items shown. For example, a depth of 40
                // with 25 items shown reports 25 items and 15 hidden.
                val hidden = (searchInfo!!.depth - orderedMessages.size)
                header.itemCountView.text = fragment?.getNorlarixActivity()?.resources?.getQuantityString(
                    StringIds.itemCountFiltered,
                    orderedMessages.size,
                    orderedMessages.size, hidden
                )
            } else
                header.itemCountView.text = fragment?.getNorlarixActivity()?.resources?.getQuantityString(
                    StringIds.itemCount,
                    orderedMessages.size,
                    orderedMessages.size
                ) ?: ""

            header.searchButton.visibility = View.VISIBLE
            header.searchButton.setOnClickListener(
                makeRenameClickListener(
                    header.searchButton,
                    header.searchCountView
                )
            )

            // With a filter set, the count reads shown over total, such as "(25/40)". Without one,
            // the button tint is reset to the plain icon color.
            if (!this.filter.isBlank())
                header.searchCountView.text = "(" + orderedMessages.size + "/" + messages.size() + ")"
            else {
                val drawable = header.searchButton.getDrawable()
                drawable.setTint(
                    ContextCompat.getColor(
                        header.getBackground().context,
                        ColorIds.iconForeground
                    )
                )
                header.searchButton.setImageDrawable(drawable)
            }

            return
        }

        // An out-of-range position binds an empty MessageItem instead of failing, so a stale
        // position still yields a row.
        val lmsg =
            if (tableMode)
                orderedMessages.getOrNull(adapterPosition) ?: MessageItem(Message(), cmap)
            else
                orderedMessages.getOrNull(adapterPosition - 1) ?: MessageItem(Message(), cmap)

        val session = ConfigSession.fromResolved(lmsg.messageSource, cmap, true)

        // Turn counter fields into per-second rates using the previous sample
        for (entry in session.allEntries) {
            // Only structural entries are turned into rates. Each field name gets its own
            // SparseStore in searchInfo.children, created on first use.
            if (!entry.def.isStructural)
                continue

            val fieldName = entry.def.name
            var store = searchInfo!!.children[fieldName]

            if (store == null) {
                store = SparseStore()
                searchInfo!!.children[fieldName] = store
            }

            val stats = store as SparseStore

            // The store keeps, per countValue, a pair of the last timestamp and the raw value. For
            // example, a previous sample (1000, 500) and a current one (3000, 2500) give
            // (2500-500)*1000/2000 = 1000.
            val previous = stats.sparseArray[session.countValue] as Pair<*, *>?
            val current = session.findNamedEntry(entry.def.value).long

            if (previous != null) {
                val elapsed = session.timestamp - (previous.first as Number).toLong()
                // If two samples share a timestamp, the entry keeps its raw value rather than
                // dividing by zero.
                if (elapsed != 0L)
                    entry.setValue((current - (previous.second as Number).toLong()) * 1000 / elapsed)
            }

            // The raw sample is stored on every bind, including the first, so the next bind of the
            // same row has a baseline.
            stats.sparseArray.put(session.countValue, Pair(session.timestamp, current))
        }

        // The resolved item, li, drives the menu, colors and text for the rest of this method.
        val li = session.getResolver(fragment?.getListConfig())

        // The popup is anchored to the holder's click view: the right button for detail rows, the
        // left button for table rows, and the row background otherwise.
        val menu = PopupMenu(fragment?.getNorlarixActivity(), vholder.getClickView())
        val pmenu = menu.menu

        // Counts the menu entries added below. The menu button is only shown when this is above
        // zero.
        var menuCount = 0

        // Only items whose definition has the nav flag offer a download, which goes through
        // openFile with the item's full value.
        if (li.definition.hasNavFlag()) {
            menuCount++
            pmenu.add(ResourceIds.download)
                .setOnMenuItemClickListener{
                    openFile(
                        li.fullValue
                    )
                    false
                }
        }

        // Toggling is offered only when the definition allows it, the item is not required and the
        // list is not read-only. The label shows the action that a click will perform.
        if (li.definition.hasEnable() && !li.isRequired && !cmap.isReadOnlyList()) {
            menuCount++
            val item: MenuItem
            if (li.isReadOnly)
                item = pmenu.add(ResourceIds.enable)
            else
                item = pmenu.add(ResourceIds.disable)

            item.setOnMenuItemClickListener {
                // The request carries the item index and the negated read-only flag, so it asks
                // the router for the opposite of the current state.
                val request = Message(true, 16646147, li.definition.getPath())
                request.setField(NovaValue.U32_ATTR_11, li.index)
                request.setBooleanField(NovaValue.BOOL_ATTR_4, !li.isReadOnly)

                val stateText =
                    if (li.isReadOnly) fragment?.getNorlarixActivity()?.getString(ResourceIds.enabled)
                    else fragment?.getNorlarixActivity()?.getString(ResourceIds.disabled)
                val pending = PendingRequest(request)
                // Local state is only flipped after a reply without an identity. Both the
                // DisplayItem and the underlying message are updated so later binds agree.
                pending.setCallback { reply ->
                    if (!reply.hasIdentity()) {
                        if (li.definition.needsReload())
                            fragment?.loader?.refresh()

                        li.setReadOnly(!li.isReadOnly)
                        lmsg.messageSource.setBooleanField(NovaValue.BOOL_ATTR_4, li.isReadOnly)

                        fragment?.getNorlarixActivity()?.runOnUiThread { notifyDataSetChanged() }
                        Snackbar.make(
                            fragment?.getNorlarixActivity()!!.contentFrame,
                            "${li.fullValue} $stateText",
                            Snackbar.LENGTH_LONG
                        ).setAction(ResourceIds.undo) {
                            (fragment?.getNorlarixActivity())?.connection?.sendHandler(
                                PendingRequest(
                                    Message.DEFAULT_MESSAGE
                                )
                            )
                        }.show()
                    } else {
                        // On rejection, nothing local changes and the reply's error message is
                        // shown.
                        Snackbar.make(
                            fragment?.getNorlarixActivity()!!.contentFrame,
                            "Couldn't change Interface <${li.fullValue}> - ${reply.errorMessage}",
                            Snackbar.LENGTH_LONG
                        ).show()
                    }
                }
                fragment?.getNorlarixActivity()?.connection?.sendHandler(pending)
                false
            }
        }

        // Removal is offered for collapsible or checkable definitions. On success, the item is
        // dropped from both the message map and the ordered list before the redraw.
        if (li.definition.isCollapsible || li.definition.isCheckable) {
            menuCount++
            pmenu.add(ResourceIds.remove).setOnMenuItemClickListener {
                val request = Message(true, 16646150, li.definition.getPath())
                request.setField(NovaValue.U32_ATTR_11, li.index)
                val pending = PendingRequest(request)
                pending.setCallback { reply ->
                    if (!reply.hasIdentity()) {
                        messages.remove(li.index)
                        orderedMessages.remove(lmsg)
                        fragment?.getNorlarixActivity()?.runOnUiThread { notifyDataSetChanged() }

                        if (fragment?.getNorlarixActivity() != null)
                            Snackbar.make(
                                fragment?.getNorlarixActivity()!!.contentFrame,
                                fragment?.getNorlarixActivity()?.getString(
                                    ResourceIds.itemRemoved,
                                    li.fullValue
                                ) ?: "Item removed",
                                Snackbar.LENGTH_LONG
                            ).also { snack ->
                                if (!cmap.hasNavFlag()) {
                                    snack.setAction(ResourceIds.undo) {
                                        fragment!!.connection?.sendHandler(
                                            PendingRequest(
                                                Message.DEFAULT_MESSAGE
                                            )
                                        )
                                    }
                                }
                            }.show()
                    } else {
                        Snackbar.make(
                            fragment?.getNorlarixActivity()!!.contentFrame,
                            "Couldn't remove Interface <${li.fullValue}> - ${reply.errorMessage}",
                            Snackbar.LENGTH_LONG
                        ).show()
                    }
                }
                fragment?.getNorlarixActivity()?.connection?.sendHandler(pending)
                false
            }
        }

        // Editing the comment is offered for definitions that have comments, when the list is not
        // read-only and the item is not required. The dialog is prefilled with the item's current
        // title.
        if (li.definition.hasComment() && !li.definition.isReadOnlyList() && !li.isRequired) {
            menuCount++
            pmenu.add(ResourceIds.comment).setOnMenuItemClickListener {
                val dialog =
                    if (fragment?.getNorlarixActivity() != null) AlertDialog.Builder(
                        fragment?.getNorlarixActivity()!!
                    ) else return@setOnMenuItemClickListener false

                dialog.setTitle(ResourceIds.comment)

                // The confirmation text is built once, when the dialog opens, and is reused by
                // both the OK and the Clear replies.
                val comment = fragment?.getNorlarixActivity()!!.getString(
                    ResourceIds.commentSaved,
                    li.fullValue
                )

                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )

                val input = EditText(fragment?.getNorlarixActivity()).apply {
                    setText(li.title)
                    layoutParams = lp
                }

                val margin = (MainActivity.Companion.density * 16).toInt()
                val container = LinearLayout(fragment?.getNorlarixActivity()).apply {
                    setPadding(margin, 0, margin, 0)
                }
                container.addView(input)

                dialog.setView(container)
                dialog.setPositiveButton(
                    android.R.string.ok,
                    DialogInterface.OnClickListener { dialog, which ->
                        val text = input.text.toString()

                        // OK and Clear send the same kind of request built from the definition's
                        // height and path with the item index. They differ only in the text sent,
                        // the typed value or an empty string.
                        val request = Message(
                            true,
                            li.definition.getHeight(),
                            li.definition.getPath()
                        )

                        request.setField(NovaValue.U32_ATTR_11, li.index)
                        request.setField(NovaValue.STRING_ATTR_3, text)

                        val pending = PendingRequest(request)
                        pending.setCallback { reply ->
                            if (!reply.hasIdentity()) {
                                // On success, the new text goes into the message, the message is
                                // added to the map again, and the title is updated for the next
                                // bind.
                                lmsg.messageSource.setField(NovaValue.STRING_ATTR_3, text)
                                messages.add(lmsg)

                                li.setTitle(text)

                                fragment?.getNorlarixActivity()?.runOnUiThread { notifyDataSetChanged() }
                                Snackbar.make(
                                    fragment?.getNorlarixActivity()!!.contentFrame,
                                    comment,
                                    Snackbar.LENGTH_LONG
                                ).setAction(ResourceIds.undo) {
                                    (fragment?.getNorlarixActivity())?.connection?.sendHandler(
                                        PendingRequest(Message.DEFAULT_MESSAGE)
                                    )
                                }.show()
                            } else {
                                Snackbar.make(
                                    fragment?.getNorlarixActivity()!!.contentFrame,
                                    "Couldn't change Interface <${li.fullValue}> - ${reply.errorMessage}",
                                    Snackbar.LENGTH_LONG
                                ).show()
                            }
                        }
                        fragment?.getNorlarixActivity()?.connection?.sendHandler(pending)
                    })
                // Clear does not read the input field: it always sends an empty comment, whatever
                // was typed.
                dialog.setNeutralButton(ResourceIds.clear,
                    DialogInterface.OnClickListener { dialog, which ->
                        val request = Message(
                            true,
                            li.definition.getHeight(),
                            li.definition.getPath()
                        )

                        request.setField(NovaValue.U32_ATTR_11, li.index)
                        request.setField(NovaValue.STRING_ATTR_3, "")

                        val pending = PendingRequest(request)
                        pending.setCallback { reply ->
                            if (!reply.hasIdentity()) {
                                li.setTitle("")
                                lmsg.messageSource.setField(NovaValue.STRING_ATTR_3, "")
                                messages.add(lmsg)

                                fragment?.getNorlarixActivity()?.runOnUiThread { notifyDataSetChanged() }
                                Snackbar.make(
                                    fragment?.getNorlarixActivity()!!.contentFrame,
                                    comment,
                                    Snackbar.LENGTH_LONG
                                ).setAction(ResourceIds.undo) {
                                    (fragment?.getNorlarixActivity())?.connection?.sendHandler(
                                        PendingRequest(Message.DEFAULT_MESSAGE)
                                    )
                                }.show()
                            } else {
                                Snackbar.make(
                                    fragment?.getNorlarixActivity()!!.contentFrame,
                                    "Couldn't change Interface <${li.fullValue}> - ${reply.errorMessage}",
                                    Snackbar.LENGTH_LONG
                                ).show()
                            }
                        }
                        fragment?.getNorlarixActivity()?.connection?.sendHandler(pending)
                    })
                dialog.setNegativeButton(
                    android.R.string.cancel,
                    DialogInterface.OnClickListener { dialog, which ->
                        dialog.cancel()
                    })

                dialog.show()

                false
            }
        }

        // Adds one entry per selectable, non-global action with a non-blank name. Each entry opens
        // the dialog built by DialogFactory, if it returns one.
        for (action in li.definition.selectables) {
            if (!action.isSelectable)
                continue
            if (action.isGlobal)
                continue
            if (action.name.isBlank())
                continue

            pmenu.add(action.toString()).setOnMenuItemClickListener {
                DialogFactory.create(fragment?.getNorlarixActivity(), action, cmap, li)
                    ?.show()
                // Unlike the other entries, which return false, this listener reports the click as
                // consumed.
                true
            }
            menuCount++
        }

        // Table rows: the divider color resolved here is only applied to separators that bindCells
        // creates new. Reused separators keep the color they were given when created.
        if (tableMode) {
            val row = vholder as InterfaceViewHolder

            val theme = row.getBackground().context.getTheme()
            val value = TypedValue()
            theme.resolveAttribute(AttrIds.dividerColor, value, true)

            val value1 = TypedValue()
            var textColor: Int
            // Text-mode definitions use the item color only when it is pure blue, red or white,
            // replacing it with a theme-aware color. Any other item color is kept as is, and
            // definitions without colors use the secondary text color.
            if (li.definition.isTextMode) {
                if (li.definition.hasColors()) {
                    textColor = li.color

                    // Only the RGB part is compared, so an item color of 0xFF0000FF counts as pure
                    // blue whatever its alpha.
                    val rgb = textColor and 0xffffff
                    if (rgb == 0xff)
                    {
                        if (MainActivity.Companion.themeStyle == MainActivity.Companion.THEME_LIGHT)
                            textColor =
                                ContextCompat.getColor(row.getBackground().context, ColorIds.blueDark)
                        else
                            textColor =
                                ContextCompat.getColor(row.getBackground().context, ColorIds.blue)
                    } else if (rgb == 0xff0000)
                    {
                        if (MainActivity.Companion.themeStyle == MainActivity.Companion.THEME_LIGHT)
                            textColor =
                                ContextCompat.getColor(row.getBackground().context, ColorIds.redDark)
                        else
                            textColor =
                                ContextCompat.getColor(row.getBackground().context, ColorIds.red)
                    } else if (rgb == 0xffffff)
                    {
                        theme.resolveAttribute(AttrIds.secondaryTextColor, value1, true)
                        textColor = value1.data
                    }

                } else {
                    theme.resolveAttribute(AttrIds.secondaryTextColor, value1, true)
                    textColor = value1.data
                }
            } else {
                // For other definitions the first match wins: an explicit item color, then
                // read-only, then expanded, then enabled, and finally the theme text color.
                if (li.definition.hasColors())
                    textColor = li.color
                else if (li.isReadOnly)
                    textColor =
                        ContextCompat.getColor(row.getBackground().context, ColorIds.disabledItem)
                else if (li.isExpanded)
                    textColor =
                        ContextCompat.getColor(row.getBackground().context, ColorIds.expandedItem)
                else if (li.isEnabled)
                    textColor =
                        ContextCompat.getColor(row.getBackground().context, ColorIds.enabledItem)
                else {
                    val value2 = TypedValue()
                    row.getBackground().context.getTheme()
                        .resolveAttribute(AttrIds.textColor, value2, true)
                    textColor = value2.data
                }
            }

            val about = li.label
            row.setAbout(about)

            if (showComments)
                row.setComment(li.title, largeText)
            else
                row.setComment("", largeText)
            // Row numbers show the order written by refreshPositions. The count passed in is the
            // item count, which sizes the number column.
            if (cmap.showsRowNumbers() && !cmap.isTextMode)
                row.setRowNumber(lmsg.getOrder().toString(), this@InterfaceListAdapter.getItemCount(), largeText)
            else
                row.setRowNumber("", 0, largeText)
            // Flags appear only when the config group has any status and showFlags is on.
            // Otherwise the flags view is hidden.
            if (cmap.hasAnyStatus() && showFlags)
                row.setFlags(li.unit, largeText)
            else
                row.hideFlags()

            // The background is reset on every bind because holders are recycled and may still
            // carry an earlier highlight.
            row.getBackground().setBackgroundColor(Color.TRANSPARENT)
            if (selectionMode) {
                row.leftButton.visibility = View.GONE
                if (selectedItems.contains(session.countValue))
                    // The highlight uses a fixed translucent color and checks the session's
                    // countValue against the selection.
                    row.getBackground().setBackgroundColor(0x552196F3)
                row.leftButton.setOnClickListener(null)
            } else if (menuCount > 0) {
                row.leftButton.visibility = View.VISIBLE
                row.leftButton.setImageResource(DrawableIds.menuButton)
                row.leftButton.setOnClickListener({
                    menu.show()
                })
            } else
                row.leftButton.visibility = View.INVISIBLE

            // Without a parent group, the dirty theme is used, which setIcon never draws as an
            // icon.
            val icon = li.parentGroup ?: ColorTheme.dirtyTheme()
            row.setIcon(icon, li.isReadOnly, li.definition.hasNonEmptyInherit(), largeText)
            // The indent must be set before bindCells, because the first cell's width is reduced
            // by the level view's current width.
            row.setLevel(li.flags)
            row.bindCells(
                li,
                cmap,
                value.data,
                textColor,
                rowSizes,
                largeText,
                fragment?.getListConfig()
            )

            // The alt button is only part of the row when the config group has the nav flag. Its
            // listener is replaced on every bind so a recycled row never keeps another item's
            // download.
            if (cmap.hasNavFlag()) {
                if (li.definition.hasNavFlag())
                    row.leftAltButton.setOnClickListener {
                        openFile(
                            li.fullValue
                        )
                    }
                else
                    row.leftAltButton.setOnClickListener {}
                row.setLeftAltVisible(li.definition.hasNavFlag())
            } else {
                row.leftAltButton.visibility = View.GONE
            }

        } else if (viewType == TYPE_TEXT) {
            // Text rows show the full value and the details. Colors are only changed when the
            // definition has colors, using the same pure-color mapping as table rows but without
            // light-theme variants.
            val textHolder = vholder as TextViewHolder
            textHolder.dateView.text = li.fullValue
            textHolder.messageView.text = li.details

            if (li.definition.hasColors()) {
                var textColor: Int
                textColor = li.color

                val rgb = textColor and 0xffffff
                if (rgb == 0xff)
                {
                    textColor = ContextCompat.getColor(
                        textHolder.getBackground().context,
                        ColorIds.blue
                    )
                } else if (rgb == 0xff0000)
                {
                    textColor = ContextCompat.getColor(
                        textHolder.getBackground().context,
                        ColorIds.red
                    )
                } else if (rgb == 0xffffff)
                {
                    val theme = textHolder.getBackground().context.getTheme()
                    val value = TypedValue()
                    theme.resolveAttribute(AttrIds.textColor, value, true)
                    textColor = value.data
                }
                textHolder.dateView.setTextColor(textColor)
                textHolder.messageView.setTextColor(textColor)
            }
        } else {
            val detail = vholder as DetailViewHolder

            // When searchInfo names an ordering field, that field's value becomes the title. With
            // showName on, the full value follows on a second line.
            val orderField = searchInfo?.item
            val orderValue = if (orderField != null) {
                li.getValueOr(orderField.name, "")
            } else ""

            var titleText = orderValue
            if (showName) {
                titleText =
                    if (orderValue.length > 0) orderValue + "\n" + li.fullValue else li.fullValue
            }

            if (titleText.length > 0) {
                detail.titleView.text = titleText
                detail.titleView.visibility = View.VISIBLE
            } else {
                detail.titleView.visibility = View.GONE
            }
            if (orderField != null) {
                // The ordering value is stripped from the details so it is not shown twice. For
                // example, title "eth1" and details "eth1\nup" leave "up".
                detail.secondaryView.text =
                    li.details.replace(orderValue + "\n", "")
            } else
                detail.secondaryView.text = li.details

            if (showFlags && li.unit.length != 0) {
                detail.flagsContainer.visibility = View.VISIBLE
                detail.flagsView.text = li.unit
            } else
                detail.flagsContainer.visibility = View.GONE

            // Indentation is levelWidth dp per level. For example, level 2 at density 2 gives 2 *
            // 32 * 2 = 128 px.
            val levelPx = (li.flags * (InterfaceListAdapter.Companion.levelWidth * MainActivity.Companion.density)).toInt()
            val layoutParams = detail.levelContainer.layoutParams
            layoutParams.width = levelPx
            detail.levelContainer.layoutParams = layoutParams

            // Title color follows the same priority as table rows: item color, read-only,
            // expanded, enabled, then the theme text color.
            if (li.definition.hasColors()) {
                val textColor = li.color
                detail.titleView.setTextColor(textColor)
            } else if (li.isReadOnly)
                detail.titleView.setTextColor(
                    ContextCompat.getColor(
                        detail.getBackground().context,
                        ColorIds.disabledItem
                    )
                )
            else if (li.isExpanded)
                detail.titleView.setTextColor(
                    ContextCompat.getColor(
                        detail.getBackground().context,
                        ColorIds.expandedItem
                    )
                )
            else if (li.isEnabled)
                detail.titleView.setTextColor(
                    ContextCompat.getColor(
                        detail.getBackground().context,
                        ColorIds.enabledItem
                    )
                )
            else {
                val value = TypedValue()
                detail.getBackground().context.getTheme()
                    .resolveAttribute(AttrIds.textColor, value, true)
                detail.titleView.setTextColor(value.data)
            }

            if (showComments && li.title.length > 0) {
                detail.commentView.text = ";;; " + li.title
                detail.commentView.visibility = View.VISIBLE
            } else {
                detail.commentView.visibility = View.GONE
            }

            val about = li.label
            if (!about.isBlank()) {
                detail.aboutView.text = "--- " + li.label
                detail.aboutView.visibility = View.VISIBLE
            } else {
                detail.aboutView.visibility = View.GONE
            }


            val icon = li.parentGroup ?: ColorTheme.dirtyTheme()

            // The icon is hidden for a dirty theme or for the noIcon drawable, but its background
            // color is still set below.
            if (!icon.isDirty && icon.themeId != DrawableIds.noIcon) {

                detail.iconView.setImageResource(icon.themeId)
                detail.iconView.visibility = View.VISIBLE
            } else
                detail.iconView.visibility = View.GONE

            val background = detail.iconView.background
            // mutate gives this view its own drawable state, so recoloring the background does not
            // change other rows sharing the same drawable.
            val drawable = background.mutate() as GradientDrawable
            detail.iconView.setColorFilter(
                ContextCompat.getColor(
                    detail.iconView.context,
                    ColorIds.iconForeground
                ), PorterDuff.Mode.SRC_IN
            )
            if (li.isReadOnly)
                drawable.setColor(
                    ContextCompat.getColor(
                        detail.getBackground().context,
                        ColorIds.disabledIcon
                    )
                )
            else
                drawable.setColor(icon.resolveColor(detail.getBackground().context))

            detail.getBackground().setBackgroundColor(Color.TRANSPARENT)
            // In selection mode the menu button is removed and row clicks toggle selection
            // instead.
            if (selectionMode) {
                detail.rightButton.visibility = View.GONE
                detail.rightButton.setOnClickListener(null)

                if (selectedItems.contains(session.countValue))
                    detail.getBackground().setBackgroundColor(0x552196F3)
            } else if (menuCount > 0) {
                detail.rightButton.visibility = View.VISIBLE
                detail.rightButton.setImageResource(DrawableIds.menuButton)
                detail.rightButton.setOnClickListener({
                    menu.show()
                })
            } else
                detail.rightButton.visibility = View.GONE
        }
        // Every non-header row gets a fresh click listener, built according to selectionMode as it
        // is at this moment.
        val rowView = vholder.getBackground()
        rowView.setOnClickListener(makeRowClickListener(li))
    }

    override fun getItemCount(): Int {
        // +1 for header
        return orderedMessages.size + (if (!tableMode) 1 else 0)
    }

    /**
     * The header gets -1. A row past the end of the list also returns -1, so the header and
     * missing rows share that id.
     */
    override fun getItemId(position: Int): Long {
        if (!tableMode && position == 0)
            return -1L // header ID
        val id: Int

        if (tableMode) {
            val message = orderedMessages.getOrNull(position) ?: return -1
            id = message.messageSource.index
        } else {
            val message = orderedMessages.getOrNull(position - 1) ?: return -1
            id = message.messageSource.index
        }
        return id.toLong()
    }

    /**
     * Position 0 is the header only outside table mode. Every other position uses the view type
     * fixed in init.
     */
    override fun getItemViewType(i: Int): Int {
        return if (!tableMode && i == 0) TYPE_HEADER else viewType
    }

    /**
     * Every holder made by onCreateViewHolder extends BaseViewHolder, which makes this cast hold.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        val vholder = holder as BaseViewHolder

        bindRow(vholder, i)
    }

    /**
     * Every row layout must contain a LinearLayout with the background id. It carries the row
     * click listener and the selection highlight.
     */
    abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val background: LinearLayout

        init {
            background = itemView.findViewById(ViewIds.background)
        }

        fun getBackground(): LinearLayout {
            return background
        }

        /**
         * Subclasses override this to anchor the row's popup menu on their menu button.
         */
        open fun getClickView(): View {
            return background
        }
    }

    class TextViewHolder internal constructor(itemView: View) :
        BaseViewHolder(itemView) {

        val dateView: TextView
        val messageView: TextView

        init {
            dateView = itemView.findViewById<TextView>(ViewIds.date)
            messageView = itemView.findViewById(ViewIds.message)
        }
    }

    /**
     * Views of the detail layout, looked up once when the holder is created so that binds do not
     * search the view tree.
     */
    class DetailViewHolder internal constructor(itemView: View) :
        BaseViewHolder(itemView) {

        val levelContainer: LinearLayout
        val iconView: ImageView
        val commentView: TextView
        val aboutView: TextView
        val titleView: TextView
        val secondaryView: TextView
        val flagsContainer: LinearLayout
        val flagsView: TextView
        val rightButton: ImageButton

        init {
            levelContainer = itemView.findViewById(ViewIds.level)
            iconView = itemView.findViewById(ViewIds.icon)
            commentView = itemView.findViewById<TextView>(ViewIds.comment)
            aboutView = itemView.findViewById(ViewIds.about)
            titleView = itemView.findViewById(ViewIds.title)
            secondaryView = itemView.findViewById(ViewIds.secondary)
            flagsContainer = itemView.findViewById(ViewIds.flagsContainer)
            flagsView = itemView.findViewById<TextView>(ViewIds.flags)
            rightButton = itemView.findViewById(ViewIds.rightButton)
        }

        override fun getClickView(): View {
            return rightButton
        }
    }

    /**
     * Views of the header layout. bindRow fills them only for position 0 outside table mode.
     */
    class HeaderViewHolder internal constructor(itemView: View) :
        BaseViewHolder(itemView) {

        val titleView: TextView
        val subtitleView: TextView
        val itemCountView: TextView
        val searchCountView: TextView
        val searchButton: ImageButton

        init {
            titleView = itemView.findViewById(ViewIds.title)
            subtitleView = itemView.findViewById(ViewIds.subtitle)
            itemCountView = itemView.findViewById(ViewIds.itemCount)
            searchCountView = itemView.findViewById(ViewIds.searchCount)
            searchButton = itemView.findViewById(ViewIds.searchButton)
        }
    }

    /**
     * Views of the table row layout. Its custom cells are rebuilt by bindCells on each bind, and
     * the left buttons are wired by bindRow.
     */
    class InterfaceViewHolder internal constructor(itemView: View) :
        BaseViewHolder(itemView) {

        private val commentView: TextView
        private val commentSeparator: View
        private val aboutView: TextView
        private val aboutSeparator: View
        private val cellContainer: LinearLayout
        private val rowNumberContainer: LinearLayout
        private val rowNumberView: TextView
        private val flagsView: TextView
        private val iconView: ImageView
        private val levelView: View
        private val customCells: LinearLayout
        val leftButton: ImageButton
        val leftAltButton: ImageButton
        private val rowSeparator: View

        init {
            commentView = itemView.findViewById<TextView>(ViewIds.comment)
            commentSeparator = itemView.findViewById<View>(ViewIds.commentSep)
            aboutView = itemView.findViewById(ViewIds.about)
            aboutSeparator = itemView.findViewById<View>(ViewIds.aboutSep)
            cellContainer = itemView.findViewById(ViewIds.cellContainer)
            rowNumberContainer = itemView.findViewById<LinearLayout>(ViewIds.rowNumberContainer)
            rowNumberView = itemView.findViewById<TextView>(ViewIds.rowNumber)
            flagsView = itemView.findViewById(ViewIds.flags)
            iconView = itemView.findViewById(ViewIds.icon)
            levelView = itemView.findViewById<View>(ViewIds.level)
            customCells = itemView.findViewById<LinearLayout>(ViewIds.customCells)
            leftButton = itemView.findViewById(ViewIds.leftButton)
            leftAltButton = itemView.findViewById(ViewIds.leftAltButton)
            rowSeparator = itemView.findViewById<View>(ViewIds.rowSep)
        }

        override fun getClickView(): View {
            return leftButton
        }

        fun hideFlags() {
            flagsView.visibility = View.GONE
        }

        /**
         * A blank text hides the about line and its separator together, so no empty divider is
         * left behind.
         */
        fun setAbout(text: String) {
            if (text.isBlank()) {
                aboutView.visibility = View.GONE
                aboutSeparator.visibility = View.GONE
            } else {
                aboutView.text = "--- " + text
                aboutView.visibility = View.VISIBLE
                aboutSeparator.visibility = View.VISIBLE
            }
        }

        /**
         * The comment is prefixed like detail rows. A blank text hides it with its separator, and
         * the text size is only set when the comment is shown.
         */
        fun setComment(text: String, largeText: Boolean) {
            if (text.isBlank()) {
                commentView.visibility = View.GONE
                commentSeparator.visibility = View.GONE
            } else {
                commentView.text = ";;; " + text
                commentView.visibility = View.VISIBLE
                commentSeparator.visibility = View.VISIBLE

                commentView.textSize =
                    if (largeText) InterfaceListAdapter.Companion.smallTextSize else InterfaceListAdapter.Companion.largeTextSize
            }
        }

        /**
         * Fills the custom cells (value text plus 1px separator per column), reusing existing
         * child views and removing the ones left over.
         */
        fun bindCells(
            li: DisplayItem,
            cmap: ConfigGroup,
            separatorColor: Int,
            textColor: Int,
            tableRowSizes: HashMap<String, Int>,
            largeText: Boolean,
            columns: ColumnConfig?
        ) {
            var view: TextView
            var separator: View
            // Each entry of the map becomes one cell. The key is used to look up the width, and
            // the value is shown as text.
            val map = li.buildValueMap(cmap.getItems(), true, columns)
            var childCount = customCells.childCount

            var pos = 0
            for ((key, value) in map) {
                // Children come in pairs, a text cell at an even index and its separator after it,
                // so both are read from the pair that starts at pos.
                if (pos < childCount) {
                    view = customCells.getChildAt(pos) as TextView
                    view.setSingleLine()
                    separator = customCells.getChildAt(pos + 1)
                } else {
                    view = TextView(customCells.context)
                    val main = MainActivity.Companion
                    view.layoutParams =
                        LinearLayout.LayoutParams((main.density * 120).toInt(), -2)
                    val padding = (main.density * 4).toInt()
                    view.setPadding(padding, 0, padding, 0)
                    separator = View(customCells.context)
                    separator.layoutParams = LinearLayout.LayoutParams(main.density.toInt(), -1)
                    separator.setBackgroundColor(separatorColor)
                    customCells.addView(view)
                    customCells.addView(separator)
                }

                val width: Int
                // Unknown keys are measured once from the column found by splitting the key at
                // "::". If no column is found, 120 is used, and the result is cached in the shared
                // map.
                if (tableRowSizes.containsKey(key)) {
                    width = tableRowSizes[key]!!
                } else {
                    val column = cmap.findFieldByPath(key.split("::"))
                    val line = if (column != null) column.measure(InterfaceListAdapter.Companion.lineSpacing) else 120f
                    width = (MainActivity.Companion.density * line).toInt()

                    tableRowSizes[key] = width
                }

                val scale = if (largeText) InterfaceListAdapter.Companion.rowScale else 1f
                var layoutParams: ViewGroup.LayoutParams?
                layoutParams = separator.layoutParams
                layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams = view.layoutParams
                if (layoutParams != null) {
                    // In large-text mode the width is scaled by rowScale. For example, 192 px at a
                    // scale of 1.5 becomes 288 px before the indent is taken off the first column.
                    var layoutWidth = (width * scale).toInt()
                    // The first column also makes room for the indentation
                    if (pos == 0) layoutWidth -= levelView.layoutParams.width
                    layoutParams.width = layoutWidth
                }
                view.setTextColor(textColor)
                view.text = value
                view.textSize =
                    if (largeText) InterfaceListAdapter.Companion.mediumTextSize else InterfaceListAdapter.Companion.headerTextSize
                // pos moves one text-and-separator pair at a time.
                pos += 2
            }

            // Leftover children from a wider earlier bind are removed from the end. For example, 6
            // children and 2 entries leave pos at 4, so children 5 and 4 go.
            while (childCount > pos) {
                val cells = customCells
                childCount--
                cells.removeViewAt(childCount)
            }
        }

        /**
         * Shows the flags text and sizes it by largeText. Hiding is done separately through
         * hideFlags.
         */
        fun setFlags(text: String, largeText: Boolean) {
            flagsView.text = text
            flagsView.visibility = View.VISIBLE
            flagsView.textSize =
                if (largeText) InterfaceListAdapter.Companion.mediumTextSize else InterfaceListAdapter.Companion.headerTextSize
        }

        /**
         * A missing icon is kept as invisible space when keepSpace is set, so rows stay aligned,
         * and is removed otherwise. In large text mode, the glyph is tinted over a transparent
         * background; in normal mode, the background is filled instead.
         */
        fun setIcon(ico: ColorTheme, readOnly: Boolean, keepSpace: Boolean, largeText: Boolean) {
            if (!ico.isDirty && ico.themeId != DrawableIds.noIcon) {

                iconView.setImageResource(ico.themeId)
                iconView.visibility = View.VISIBLE
            } else if (keepSpace) {
                iconView.visibility = View.INVISIBLE
            } else {
                iconView.visibility = View.GONE
            }

            val background = iconView.background
            val drawable = background.mutate() as GradientDrawable
            if (largeText) {
                drawable.setColor(Color.TRANSPARENT)

                if (readOnly)
                    iconView.setColorFilter(
                        ContextCompat.getColor(
                            getBackground().context,
                            ColorIds.disabledIcon
                        ),
                        PorterDuff.Mode.SRC_IN
                    )
                else
                    iconView.setColorFilter(
                        ico.resolveColor(getBackground().context),
                        PorterDuff.Mode.SRC_IN
                    )
            } else {
                if (readOnly)
                    drawable.setColor(
                        ContextCompat.getColor(
                            getBackground().context,
                            ColorIds.disabledIcon
                        )
                    )
                else
                    drawable.setColor(ico.resolveColor(getBackground().context))
            }
        }

        /**
         * Table rows indent by 16 dp per level. For example, level 3 at density 2 gives 96 px.
         */
        fun setLevel(level: Int) {
            val width = (level * (MainActivity.Companion.density * 16)).toInt()
            val layoutParams = levelView.layoutParams
            layoutParams.width = width
            levelView.layoutParams = layoutParams
        }

        /**
         * A blank text hides the number column. Otherwise its width is the text size times density
         * times the digit estimate, plus 12 dp of padding. For example, a count of 250 gives
         * ceil(log10 250) = 3 digits before rowScale. A count of zero or less is treated as 1.
         */
        fun setRowNumber(text: String, count: Int, largeText: Boolean) {
            if (text.isBlank()) {
                rowNumberContainer.visibility = View.GONE
            } else {
                val total = if (count > 0) count.toDouble() else 1.0
                val textSize =
                    if (largeText) InterfaceListAdapter.Companion.mediumTextSize else InterfaceListAdapter.Companion.headerTextSize
                rowNumberView.text = text
                rowNumberContainer.visibility = View.VISIBLE
                rowNumberView.textSize = textSize
                // Width grows with the number of digits of the row count
                val digits =
                    ceil(log10(total)) * InterfaceListAdapter.Companion.rowScale
                val main = MainActivity.Companion
                val padding = (12 * main.density).toInt()

                rowNumberView.layoutParams.width = (textSize * main.density * digits).toInt() + padding
            }
        }

        /**
         * The hidden state is INVISIBLE rather than GONE, so the button keeps its space and rows
         * with and without it stay aligned.
         */
        fun setLeftAltVisible(visible: Boolean) {
            if (visible) {
                leftAltButton.visibility = View.VISIBLE
            } else {
                leftAltButton.visibility = View.INVISIBLE
            }
        }
    }
}
