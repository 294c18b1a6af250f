package app.interfaces

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.codes.NovaValue
import app.codes.PropertyIds
import app.files.FileManagerFragment
import R.ConfigSession
import R.MessageItem
import app.menu.ConfigGroup
import app.menu.filter.Router
import app.menu.message.Message
import app.network.ByteSizeFormatter
import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.ViewIds
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.Vector

/**
 * Binds each entry of messages as a MessageItem. A non-null selectedMsg means a move is pending:
 * non-folder rows are dimmed and do not open menus.
 */
class FileListAdapter(
    private val messages: Vector<*>,   // Vector<MessageItem>
    private val cmap: ConfigGroup,
    val browser: FileManagerFragment?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // ---- mover state -----------------------------------------------------------
    var selectedMsg: Message? = null
        private set

    private var actionButton: AppCompatButton? = null
    private var cancelButton: AppCompatButton? = null

    /**
     * With stable ids, getItemId must return the same id for the same row across updates.
     */
    init { setHasStableIds(true) }

    /** Mozgatás gombjai: végrehajtás és mégse. */
    fun setActionButtons(actionBtn: AppCompatButton?, cancelBtn: AppCompatButton?) {
        actionButton = actionBtn
        cancelButton = cancelBtn

        // Cancel drops the pending selection and hides the mover without sending anything.
        cancelBtn?.setOnClickListener {
            selectedMsg = null
            browser?.setMoverVisible(false)
        }

        actionBtn?.setOnClickListener {
            val selected = selectedMsg
            if (selected != null) {
                val streamed = browser?.supportsStreamedListing() == true

                // The file name is the last segment of PATH. It is empty when PATH is missing.
                val fname = selected.getStringOrDefault(PropertyIds.PATH, "")
                    .substringAfterLast("/")

                // Szülő útvonal, a szélső perjelek nélkül
                val parentPath =
                    browser?.pathNameStack?.peek()?.trim { it == '/' } ?: "/"

                // The moved item lands in the folder currently on top of pathNameStack. Examples:
                // parent "docs/sub" and "a.txt" give "docs/sub/a.txt". A root parent trims to "",
                // so "/a.txt" trims to "a.txt".
                val targetPath = "$parentPath/$fname".trim { it == '/' }

                // Streamed listings address the item by name, so an empty name yields no message
                // and the error toast. Otherwise the item is addressed by its index.
                val msg: Message? = if (streamed) {
                    // Streamed listing esetén „name” mező
                    val fnameWin = selected.getStringOrDefault(NovaValue.STRING_ATTR_4, "")
                    if (fnameWin.isNotEmpty()) {
                        // The name is sent twice: as a top-level field and inside a nested message
                        // under MESSAGE_ATTR_6.
                        Message(true, 16646147, intArrayOf(72, 5)).also { mm ->
                            mm.setField(NovaValue.STRING_ATTR_4, fnameWin)
                            mm.setField(
                                NovaValue.MESSAGE_ATTR_6,
                                Message().setField(NovaValue.STRING_ATTR_4, fnameWin)
                            )
                            mm.setField(PropertyIds.PATH, targetPath)
                        }
                    } else null
                } else {
                    Message(true, 16646147, intArrayOf(72)).also { mm ->
                        mm.setIndex(selected.getIndex())
                        mm.setField(PropertyIds.PATH, targetPath)
                    }
                }

                msg?.let {
                    browser?.norlarixActivity?.connection?.sendAsync(msg) { resp ->
                        browser?.activity?.runOnUiThread {
                            // A response without identity counts as success. Only streamed
                            // listings are refreshed afterwards.
                            if (!resp.hasIdentity()) {
                                Toast.makeText(
                                    browser?.activity,
                                    ResourceIds.feedback_success,
                                    Toast.LENGTH_SHORT
                                ).show()
                                if (streamed) browser?.updateList(true)
                            } else {
                                Toast.makeText(
                                    browser?.activity,
                                    resp.getErrorMessage(),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                } ?: browser?.activity?.runOnUiThread {
                    Toast.makeText(
                        browser?.activity,
                        ResourceIds.feedback_err,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            // Összes után UI visszaáll
            selectedMsg = null
            // This runs as soon as sendAsync returns, without waiting for the response. The mover
            // closes even when nothing was sent.
            browser?.setMoverVisible(false)
        }
    }

    /** Hosszú nyomás menü (Open/Move/Delete). */
    fun showItemMenu(msg: Message, fType: Int, fullPath: String, fName: String, anchor: View) {
        val popup = PopupMenu(browser?.norlarixActivity, anchor)
        val menu = popup.menu

        // Type 5 is a folder, so folders get no Open entry.
        if (fType != 5) {
            menu.add(ResourceIds.menu_open_file).setOnMenuItemClickListener {
                openFile(fullPath); true
            }
        }

        menu.add(ResourceIds.menu_move_file).setOnMenuItemClickListener {
            selectedMsg = msg
            browser?.setMoverVisible(true)
            true
        }

        menu.add(ResourceIds.menu_rem_file).setOnMenuItemClickListener {
            val builder = AlertDialog.Builder(anchor.context)
            if (fType == 5) {
                // A null count is treated as an empty folder. Index 0 counts files and index 1
                // counts folders, matching the confirmation strings chosen below.
                var f_p: IntArray? = browser?.countItemsIn(fullPath)
                if (f_p == null) f_p = intArrayOf(0, 0)
                when {
                    f_p[0] == 0 && f_p[1] == 0 ->
                        builder.setMessage(
                            anchor.context.resources.getString(ResourceIds.message_delete_confirm, fName)
                        )
                    f_p[0] > 0 && f_p[1] == 0 ->
                        builder.setMessage(
                            anchor.context.resources.getString(
                                ResourceIds.message_delete_confirm_files, fName, f_p[0]
                            )
                        )
                    f_p[0] == 0 && f_p[1] > 0 ->
                        builder.setMessage(
                            anchor.context.resources.getString(
                                ResourceIds.message_delete_confirm_folders, fName, f_p[1]
                            )
                        )
                    else ->
                        builder.setMessage(
                            anchor.context.resources.getString(
                                ResourceIds.message_delete_confirm_both, fName, f_p[0], f_p[1]
                            )
                        )
                }
            } else {
                builder.setMessage(
                    anchor.context.resources.getString(ResourceIds.message_delete_file, fName)
                )
            }

            builder.setPositiveButton(ResourceIds.button_ok) { _, _ ->
                val streamed = browser?.supportsStreamedListing() == true
                // Streamed removal wraps the name in a nested message. A blank name sends nothing
                // and shows no feedback. Otherwise removal goes by index in U32_ATTR_11.
                val removeMsg = if (streamed) {
                    val fname = msg.getStringOrDefault(NovaValue.STRING_ATTR_4, "")
                    if (fname.isNotBlank()) {
                        Message(true, 16646150, intArrayOf(72, 5)).also { mm ->
                            mm.setField(
                                NovaValue.MESSAGE_ATTR_6,
                                Message().setField(NovaValue.STRING_ATTR_4, fname)
                            )
                        }
                    } else null
                } else {
                    Message(true, 16646150, intArrayOf(72)).also { mm ->
                        mm.setField(NovaValue.U32_ATTR_11, msg.getIndex())
                    }
                }

                removeMsg?.let { remMsg ->
                    browser?.norlarixActivity?.connection?.sendAsync(remMsg) { resp ->
                        if (!resp.hasIdentity()) {
                            // Local rows are dropped only after the server reports success.
                            browser?.removeItemsFor(msg.getIndex())
                            browser?.activity?.runOnUiThread {
                                Toast.makeText(
                                    browser?.activity,
                                    ResourceIds.feedback_rem,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else {
                            browser?.activity?.runOnUiThread {
                                Toast.makeText(
                                    browser?.activity,
                                    ResourceIds.feedback_err,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                }
            }
            builder.setNegativeButton(ResourceIds.button_cancel, null)
            builder.show()
            true
        }

        popup.show()
    }

    /** Fájl megnyitása. */
    fun openFile(fileName: String) {
        // The document is created only when the storage check returns true.
        if (Router.requestWriteStorage(browser?.norlarixActivity)) {
            browser?.norlarixActivity?.startCreateDocument(fileName)
        }
    }

    // ---- RecyclerView core ---------------------------------------------------
    override fun getItemCount(): Int = messages.size

    /**
     * The id comes from the entry at position, so out-of-range positions
     * give NO_ID.
     */
    override fun getItemId(position: Int): Long {
        // Az azonosító a position helyen álló elemtől jön
        val msg = messages.getOrNull(position) as MessageItem? ?: return RecyclerView.NO_ID
        return msg.messageSource.getIndex().toLong()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as FileViewHolder, position)
    }

    fun bindItem(vholder: FileViewHolder, position: Int) {
        // This uses adapterPosition rather than the position argument. An out-of-range index binds
        // an empty item, whose type -1 falls through to the generic file icon.
        val item = messages.getOrNull(vholder.adapterPosition) as MessageItem?
            ?: MessageItem(Message(), cmap)

        val entry = item.messageSource
        ConfigSession.fromResolved(entry, cmap, true)

        val fName = item.messageSource
            .getStringOrDefault(NovaValue.STD_NAME, "")
        vholder.title.text = fName

        val fType = item.messageSource.getIntOrDefault(PropertyIds.TYPE, -1)
        val fullPath = item.messageSource.getStringOrDefault(PropertyIds.PATH, "")

        // Mozgatás közben csak a mappák (5) maradnak aktívak
        val disableSelect = (selectedMsg != null) && (fType != 5)

        // Folders tint the icon with the title text colour. The other types use fixed colour
        // resources.
        when (fType) {
            1 -> {
                vholder.icon.setImageResource(DrawableIds.iconType1)
                vholder.icon.setColorFilter(
                    ContextCompat.getColor(vholder.background.context, ColorIds.iconTintType1),
                    android.graphics.PorterDuff.Mode.SRC_IN
                )
            }
            3 -> {
                vholder.icon.setImageResource(DrawableIds.iconType3)
                vholder.icon.setColorFilter(
                    ContextCompat.getColor(vholder.background.context, ColorIds.iconTint),
                    android.graphics.PorterDuff.Mode.SRC_IN
                )
            }
            5 -> {
                vholder.icon.setImageResource(DrawableIds.iconFolder)
                vholder.icon.setColorFilter(
                    vholder.title.currentTextColor,
                    android.graphics.PorterDuff.Mode.SRC_IN
                )
            }
            6 -> {
                vholder.icon.setImageResource(DrawableIds.iconType6)
                vholder.icon.setColorFilter(
                    ContextCompat.getColor(vholder.background.context, ColorIds.iconTintType6),
                    android.graphics.PorterDuff.Mode.SRC_IN
                )
            }
            2 -> {
                vholder.icon.setImageResource(DrawableIds.iconType2)
                vholder.icon.setColorFilter(
                    ContextCompat.getColor(vholder.background.context, ColorIds.iconTint),
                    android.graphics.PorterDuff.Mode.SRC_IN
                )
            }
            else -> {
                vholder.icon.setImageResource(DrawableIds.iconFile)
                vholder.icon.setColorFilter(
                    ContextCompat.getColor(vholder.background.context, ColorIds.iconTint),
                    android.graphics.PorterDuff.Mode.SRC_IN
                )
            }
        }

        // Állapot/átlátszóság
        if (disableSelect) {
            vholder.icon.alpha = 0.4f
            vholder.dateText.alpha = 0.4f
            vholder.sizeText.alpha = 0.4f
            vholder.typeText.alpha = 0.4f
            vholder.title.alpha = 0.4f
        } else {
            vholder.icon.alpha = 1f
            vholder.dateText.alpha = 1f
            vholder.sizeText.alpha = 1f
            vholder.typeText.alpha = 1f
            vholder.title.alpha = 1f
        }

        val itemView = vholder.background
        if (fType == 5) {
            // Directory
            vholder.typeText.visibility = View.GONE
            vholder.dateText.visibility = View.GONE
            vholder.sizeText.visibility = View.GONE

            // Tap: belépés a mappába
            itemView.setOnClickListener {
                // Entering a folder pushes the current id and extends the path name. Example: a
                // top of "/" and "docs" push "/docs/", which the move action trims to "docs".
                browser?.apply {
                    pathStack.add(currentFolderId)
                    pathNameStack.add(pathNameStack.peek() + fName + "/")
                    currentFolderId = item.messageSource.getIndex()
                    updateList(true)
                }
            }
        } else {
            // File
            vholder.typeText.visibility = View.VISIBLE
            vholder.dateText.visibility = View.VISIBLE
            vholder.sizeText.visibility = View.VISIBLE

            // TIME is read as seconds and widened to Long before the ×1000, so large values do not
            // overflow Int. It is shown in UTC with English month names. Example: 86400 →
            // "Jan/02/1970 00:00:00".
            val timeZone = TimeZone.getTimeZone("GMT+00:00")
            val gTime = item.messageSource.getIntOrDefault(PropertyIds.TIME, 0).toLong() * 1000
            val wTime = Date(gTime)
            val simpleDateFormat =
                SimpleDateFormat("MMM/dd/yyyy HH:mm:ss", Locale.ENGLISH)
                    .apply { this.timeZone = timeZone }

            vholder.dateText.text = simpleDateFormat.format(wTime)
            vholder.sizeText.text =
                item.messageSource.getIntOrDefault(PropertyIds.SIZE, 0)
                    .let { ByteSizeFormatter.humanReadableInt(it, false) }
            vholder.typeText.text =
                item.messageSource.getStringOrDefault(PropertyIds.TYPE_TEXT, "")

            // Tap: menü
            itemView.setOnClickListener {
                // Menus are blocked while a move is pending, so a selection cannot be replaced
                // mid-move.
                if (!disableSelect && selectedMsg == null) {
                    showItemMenu(item.messageSource, fType, fullPath, fName, vholder.title)
                }
            }
        }

        // Hosszú nyomás: menü
        vholder.background.setOnLongClickListener {
            if (!disableSelect && selectedMsg == null) {
                showItemMenu(item.messageSource, fType, fullPath, fName, vholder.title)
            }
            // Returning true consumes the long press even when no menu is shown, so no click
            // follows.
            true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(LayoutIds.fileListItem, parent, false)
        return FileViewHolder(itemView)
    }

    class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val background: LinearLayout = itemView.findViewById(ViewIds.background)
        val title: TextView = itemView.findViewById(ViewIds.title)
        val dateText: TextView = itemView.findViewById(ViewIds.dateText)
        val sizeText: TextView = itemView.findViewById(ViewIds.sizeText)
        val typeText: TextView = itemView.findViewById(ViewIds.typeText)
        val icon: ImageView = itemView.findViewById(ViewIds.icon)
    }
}
