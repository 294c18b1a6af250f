/*
 * Shows a device's file list, fed by a MessageSync whose callbacks fill the items map, which
 * updateList filters, sorts and copies into the list the adapter draws. When
 * supportsStreamedListing is true, entering or leaving a folder restarts the sync with a name
 * filter for the path on top of pathNameStack, and the device returns only that folder. Otherwise
 * every item is loaded once and filtered locally, keeping those whose PARENT_ID equals
 * currentFolderId. onCreateView must run first, because it binds the lateinit views, seeds the
 * root path and creates the sync. It also wires search, folder creation and the backup and restore
 * menu.
 */
package app.files

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.garlevan.android.tikapp.R
import com.garlevan.android.tikapp.activities.MainActivity
import com.garlevan.android.tikapp.services.ConnectionService
import com.garlevan.android.tikapp.views.LinearLayoutManagerWrapper

import app.fragment.NorlarixFragment
import app.queue.FirmwareVersion
import app.sync.MessageSync
import app.menu.ConfigGroup
import app.menu.filter.Router
import R.MessageItem
import app.menu.message.Message
import app.menu.message.MsgField
import app.codes.NovaValue
import app.codes.PropertyIds
import app.interfaces.FileListAdapter

import java.util.LinkedList
import java.util.Stack
import java.util.Vector

class FileManagerFragment: NorlarixFragment() {

    lateinit var folderPath: TextView
    lateinit var freeSpace: TextView
    lateinit var recyclerView: RecyclerView
    lateinit var loadingBar: ProgressBar
    lateinit var backButton: Button
    lateinit var searchBtn: ImageButton
    lateinit var menuBtn: ImageButton
    lateinit var searchText: EditText
    lateinit var fab: FloatingActionButton
    lateinit var miniFab: FloatingActionButton
    lateinit var moverLayout: LinearLayout
    lateinit var moveCancelBtn: AppCompatButton
    lateinit var moveOkBtn: AppCompatButton

    /**
     * Created in onCreateView around visibleItems, so changes to that list become visible after
     * notifyDataSetChanged.
     */
    private var listAdapter: FileListAdapter? = null
    /**
     * Looked up by caps and name in onCreateView; a null entry leaves its menu item out.
     */
    private var restoreEntry: ConfigGroup? = null
    private var backupEntry: ConfigGroup? = null
    /**
     * The list the adapter draws; updateList replaces its contents only inside runOnUiThread
     * blocks.
     */
    private val visibleItems = Vector<MessageItem>()

    /**
     * Shared by the adapter, the sync and every MessageItem; replaced in onCreateView with a path
     * that depends on the listing mode.
     */
    private var listQuery = ConfigGroup()
    /**
     * Stays null when there was no connection at view creation, so every use goes through a safe
     * call.
     */
    private var messageSync: MessageSync? = null

    override val layoutResId: Int get() = 2
    val title2: String get() = "Files"
    override val subTitle: String get() = "Files"
    override val colors: IntArray get() = intArrayOf(72)
    override val menuResId: Int get() = -1
    override val title: String get() = "Files"
    override val identifier: String get() = "file-manager"
    override val baseUrl: String get() = ""
    override val isBackAllowed: Boolean get() = false

    /**
     * Set by the first onSynced; from then on onBatch ignores its input, so batches only fill the
     * list before the full sync arrives.
     */
    var suspended = false
    /**
     * Keyed by message index from the add, change and remove callbacks, but by the U32_ATTR_11
     * value or a running count in onBatch.
     */
    private val items = SparseArray<MessageItem>()

    /**
     * refresh pops a Number from this stack into currentFolderId when going back, and drops the
     * matching name from pathNameStack.
     */
    val pathStack = Stack<Any>()
    /**
     * Its top is the current path shown in folderPath and used for name queries, uploads and new
     * folders.
     */
    val pathNameStack = Stack<String>()
    /**
     * With -1 and no streamed stack to pop, refresh reattaches instead of going back.
     */
    var currentFolderId = -1

    private fun showKeyboard(text: EditText) {
        text.requestFocus()
        // The keyboard request is posted to the field 200 ms after requestFocus rather than made
        // right away.
        text.postDelayed({
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(text, 0)
        }, 200)
    }

    private fun hideKeyboard(text: EditText) {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(text.windowToken, 0)
    }

    /**
     * With isDescend in streamed mode, this clears the view and restarts the sync filtered to the
     * current path; the sync callbacks then call updateList() again and the else branch builds the
     * rows. Without it, rows are filtered and sorted from the items map.
     */
    fun updateList(isDescend: Boolean = false) {
        val currentPath = pathNameStack.peek()
        
        if (supportsStreamedListing() && isDescend) {
            messageSync?.stop()
            activity?.runOnUiThread {
                // The old rows are cleared and the loading bar shown until the new listing
                // arrives.
                visibleItems.clear()
                loadingBar.visibility = View.VISIBLE
                listAdapter?.notifyDataSetChanged()
            }
            messageSync?.setFilters(arrayOf(buildNameQuery(currentPath)))
            
            messageSync?.extraObjects?.add(MsgField(NovaValue.U32_ATTR_1, 1))
            messageSync?.extraObjects?.add(MsgField(NovaValue.U32_ATTR_10, 16646155))
            
            // Passes false here, as this branch only runs in streamed mode.
            messageSync?.start(!supportsStreamedListing())
        } else {
            val query = searchText.text.toString()
            val shown = ArrayList<MessageItem>()
            for (i in 0 until items.size()) {
                val key = items.keyAt(i)
                val obj = items[key]
                if (query.isEmpty()) {
                    // In streamed mode the sync already returned just the current folder, so every
                    // item matches.
                    val idMatch = if (supportsStreamedListing()) true else obj.messageSource.getIntOrDefault(PropertyIds.PARENT_ID, -1) == currentFolderId
                    if (idMatch) shown.add(obj)
                } else {
                    val name = obj.messageSource.getStringOrDefault(PropertyIds.BASENAME, "")
                    // A non-empty search matches BASENAME by case-sensitive substring over all
                    // loaded items, whatever folder they are in.
                    if (name.contains(query)) shown.add(obj)
                }
            }
            
            // Folders first, then by base name
            shown.sortWith(compareBy<MessageItem>(
                { it.messageSource.getIntOrDefault(PropertyIds.TYPE, -1) != 5 },
                { it.messageSource.getStringOrDefault(PropertyIds.BASENAME, "") }))
            
            // View updates, the adapter's list with them, are posted to the UI thread so that
            // updateList can be called from sync callbacks as well as from click handlers.
            activity?.runOnUiThread {
                visibleItems.clear()
                visibleItems.addAll(shown)
                freeSpace.text = ConnectionService.getStat("memory")
                listAdapter?.notifyDataSetChanged()
                loadingBar.visibility = View.GONE
                folderPath.text = currentPath
            }
        }
    }

    /**
     * Removes the item with this index and items whose PARENT_ID is this index, then redraws;
     * items nested deeper than one level are kept.
     */
    fun removeItemsFor(id: Int) {
        val keysToRemove = ArrayList<Int>()
        for (i in 0 until items.size()) {
            val key = items.keyAt(i)
            val item = items.get(key)
            if (item.messageSource.index == id || item.messageSource.getIntOrDefault(PropertyIds.PARENT_ID, -1) == id) {
                keysToRemove.add(key)
            }
        }
        // Keys are collected first and removed afterwards, since removing from a SparseArray while
        // walking it by position would shift the later positions.
        for (key in keysToRemove) {
            items.remove(key)
        }
        updateList()
    }

    /**
     * Shows the move bar while an item waits to be moved, and rebinds the rows, which are dimmed
     * meanwhile.
     */
    fun setMoverVisible(visible: Boolean) {
        moverLayout.visibility = if (visible) View.VISIBLE else View.GONE
        listAdapter?.notifyDataSetChanged()
    }

    /**
     * Trims every leading and then every trailing slash and wraps the rest in an EQUALS
     * comparison, the filter form passed to the sync.
     */
    fun buildNameQuery(path: String): Message {
        // Strip leading and trailing slashes
        var sIdx = 0
        var eIdx = path.length - 1
        var isFile = false
        // sIdx moves past leading '/' until the first other character sets isFile; then eIdx moves
        // back past trailing '/'. For "/flash/" this yields "flash", and for "/" it yields an
        // empty string.
        while (sIdx <= eIdx) {
            val cmp = if (isFile) path[eIdx] else path[sIdx]
            if (cmp == '/') {
                if (!isFile) sIdx++ else eIdx--
            } else if (!isFile) {
                isFile = true
            } else break
        }
        val search = path.subSequence(sIdx, eIdx + 1).toString()
        
        return Message()
            .setField(NovaValue.U32_ATTR_22, NovaValue.CompareOp.OP_EQ.ordinal) // Compare Operation: EQUALS
            .setField(PropertyIds.COMPARE_VALUE, Message().setField(NovaValue.STRING_ATTR_4, search)) // Value object
    }

    /**
     * Counts items whose STD_NAME lies below dir at any depth, not dir itself, and returns them as
     * [files, dirs].
     */
    fun countItemsIn(dir: String): IntArray {
        var files = 0
        var dirs = 0
        for (i in 0 until items.size()) {
            val item = items.valueAt(i)
            val itemDir = item.messageSource.getStringOrDefault(NovaValue.STD_NAME, "")
            // dir "flash" or "flash/" gives the prefix "flash/": "flash/a.txt" and "flash/sub/b"
            // count as files, "flash/sub" with TYPE 5 counts as a dir, and "flashx" is skipped,
            // giving [2, 1].
            if (itemDir != dir && itemDir.startsWith(dir.removeSuffix("/") + "/")) {
                val type = item.messageSource.getIntOrDefault(PropertyIds.TYPE, -1)
                if (type == 5) dirs++ else files++
            }
        }
        return intArrayOf(files, dirs)
    }

    /**
     * False when there is no connection or its service manager has no version.
     */
    fun supportsStreamedListing(): Boolean {
        val version = connection?.serviceManager?.version
        return version != null && version.isNewerThan(FirmwareVersion("7.20_beta1"), false)
    }

    /**
     * Bound to the back button. When there is a folder to return to, it pops the stacks and
     * relists through updateList(true), which restarts the sync in streamed mode and only
     * refilters otherwise.
     */
    override fun refresh() {
        if (supportsStreamedListing() && !pathStack.isEmpty() || currentFolderId != -1) {
            currentFolderId = (pathStack.pop() as Number).toInt()
            pathNameStack.pop()
            updateList(true)
        } else {
            // With nothing to pop, the sync is stopped and the fragment reattached, unless the
            // adapter holds a selected message.
            if (listAdapter?.selectedMsg == null) {
                messageSync?.stop()
                attach()
            }
        }
    }

    override fun onAttached() {
        messageSync?.stop()
    }

    /**
     * Binds the views and listeners, builds listQuery, the adapter and the sync in that order,
     * then starts the sync; the adapter and sync both need listQuery first.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.file_manager, container, false)
        folderPath = v.findViewById(R.id.folderPath)
        freeSpace = v.findViewById(R.id.freeSpace)
        recyclerView = v.findViewById(R.id.recyclerView)
        loadingBar = v.findViewById(R.id.loadingBar)
        backButton = v.findViewById(R.id.backButton)
        fab = v.findViewById(R.id.fab)
        miniFab = v.findViewById(R.id.miniFab)
        moverLayout = v.findViewById(R.id.moverLayout)
        menuBtn = v.findViewById(R.id.menuBtn)
        searchBtn = v.findViewById(R.id.searchBtn)
        searchText = v.findViewById(R.id.searchText)
        moveCancelBtn = v.findViewById(R.id.moveCancelBtn)
        moveOkBtn = v.findViewById(R.id.moveOkBtn)

        moverLayout.visibility = View.GONE
        searchText.visibility = View.GONE
        freeSpace.text = ""

        backButton.setOnClickListener { refresh() }
        // Closing the search clears the text, whose watcher also relists, and then relists once
        // more; opening hides the menu button and shows the keyboard.
        searchBtn.setOnClickListener {
            if (searchText.visibility == View.VISIBLE) {
                searchText.visibility = View.GONE
                menuBtn.visibility = View.VISIBLE
                hideKeyboard(searchText)
                searchText.setText("")
                searchBtn.setImageResource(R.drawable.btn_search)
                updateList()
            } else {
                searchText.visibility = View.VISIBLE
                searchBtn.setImageResource(R.drawable.btn_close)
                menuBtn.visibility = View.GONE
                showKeyboard(searchText)
            }
        }

        // "Backup Config" is tried first, falling back to "Backup".
        backupEntry = (norlarixActivity?.connection)?.serviceManager?.findItemByCapsAndName(intArrayOf(67), "Backup Config")
        if (backupEntry == null) backupEntry = (norlarixActivity?.connection)?.serviceManager?.findItemByCapsAndName(intArrayOf(67), "Backup")
        restoreEntry = (norlarixActivity?.connection)?.serviceManager?.findItemByCapsAndName(intArrayOf(67), "Restore")

        // The popup holds only the entries found, so it opens empty when neither exists.
        menuBtn.setOnClickListener {
            val menu = PopupMenu(norlarixActivity, menuBtn)
            val m = menu.menu
            if (backupEntry != null) {
                m.add(R.string.back_up).setOnMenuItemClickListener {
                    val fragment = GafFragment().apply { setMap(backupEntry!!) }
                    norlarixActivity?.showFragment(fragment, true)
                    true
                }
            }
            if (restoreEntry != null) {
                m.add(R.string.restore).setOnMenuItemClickListener {
                    val fragment = GafFragment().apply { setMap(restoreEntry!!) }
                    norlarixActivity?.showFragment(fragment, true)
                    true
                }
            }
            menu.show()
        }

        // Each edit relists, so the filter follows every keystroke.
        searchText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Closing search clears the text and refreshes the list itself.
                updateList()
            }
        })

        // Seeded only when empty, so the path stack, a fragment field, survives the view being
        // re-created.
        if (pathNameStack.isEmpty()) pathNameStack.add("/")

        listQuery = ConfigGroup().apply { 
            if (supportsStreamedListing()) {
                setPath(72, 5)
            } else {
                setPath(72) 
            }
            setIndex(2000) 
        }
        
        // The document picker opens at the current path, or at "/" when it is blank, and only once
        // Router.requestReadStorage returns true.
        fab.setOnClickListener {
            if (Router.requestReadStorage(norlarixActivity)) {
                val currentDir = pathNameStack.peek()
                if (currentDir.isBlank()) norlarixActivity?.startOpenDocument("/")
                else norlarixActivity?.startOpenDocument(currentDir)
            }
        }

        miniFab.setOnClickListener {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.enter_folder_name)
            val layout = LinearLayout(context)
            // 12 dp of padding converted to pixels with the screen density.
            val padding = (12 * MainActivity.density).toInt()
            layout.setPadding(padding, padding, padding, padding)
            val input = EditText(context)
            input.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            input.setText("")
            layout.addView(input)
            builder.setView(layout)
            builder.setPositiveButton(R.string.ok) { _, _ ->
                val name = input.text
                val currentDir = pathNameStack.peek()
                // The leading slash is removed and the name appended as typed: "/" with "new"
                // gives "new", and "/flash/" with "new" gives "flash/new".
                val path = currentDir.removePrefix("/") + name
                val newDirMsg = Message(true, 6, intArrayOf(2, 2))
                newDirMsg.setField(NovaValue.STD_NAME, path)
                // The reply arrives in a callback, so both toasts are posted to the UI thread.
                norlarixActivity?.connection?.sendAsync(newDirMsg) { result ->
                    if (result.hasIdentity()) {
                        // An error reply shows the router's text for the error.
                        activity?.runOnUiThread { Toast.makeText(activity, result.errorMessage, Toast.LENGTH_SHORT).show() }
                    } else {
                        activity?.runOnUiThread { Toast.makeText(activity, R.string.feedback_success, Toast.LENGTH_SHORT).show() }
                    }
                }
            }
            builder.setNegativeButton(R.string.cancel, null)
            builder.show()
        }

        val layoutManager = LinearLayoutManagerWrapper(norlarixActivity, RecyclerView.VERTICAL, false)
        // Rows are rebuilt with notifyDataSetChanged, so no item animator is set; stable ids are
        // used only in the locally filtered mode.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = layoutManager
        listAdapter = FileListAdapter(visibleItems, listQuery, this).apply {
            setActionButtons(moveOkBtn, moveCancelBtn)
            setHasStableIds(!supportsStreamedListing())
        }
        recyclerView.adapter = listAdapter
        recyclerView.itemAnimator = null

        // Without a connection no sync exists and the list stays empty.
        if (connection != null) {
            messageSync = MessageSync(connection!!, listQuery, timeout = 0L).apply {
                if (supportsStreamedListing()) {
                    // The streamed listing starts at the root folder.
                    setFilters(arrayOf(buildNameQuery("/")))
                }
                setListener(object : MessageSync.MessageListener {
                    // Replaces the whole map with the synced set and suspends the batch path.
                    override fun onSynced(stdObjs: LinkedList<Message>) {
                        suspended = true
                        items.clear()
                        for (obj in stdObjs) {
                            val f = MessageItem(obj, listQuery)
                            // Items are keyed by their index, as the change and removal callbacks
                            // look them up by it.
                            items.put(obj.index, f)
                        }
                        updateList()
                    }

                    override fun onAdded(stdObjs: LinkedList<Message>, addedObjs: LinkedList<Message>) {
                        // In streamed mode, changes are not merged; the current folder is listed
                        // again through updateList(true).
                        if (supportsStreamedListing()) {
                            updateList(true)
                            return
                        }
                        for (r in addedObjs) {
                            val f = MessageItem(r, listQuery)
                            // With row numbers shown, a new item is ordered at the current map
                            // size, that is after the existing items.
                            if (listQuery.showsRowNumbers()) f.setOrder(items.size())
                            items.put(r.index, f)
                        }
                        updateList()
                    }

                    override fun onChanged(stdObjs: LinkedList<Message>, obj: Message) {
                        val f = MessageItem(obj, listQuery)
                        if (supportsStreamedListing()) {
                            updateList(true)
                            return
                        }
                        val oldItem = items.get(obj.index)
                        // A replaced item keeps its old order unless that was -1 or it is new; for
                        // example an old order of 3 stays 3, while an unseen index gets
                        // items.size().
                        if (listQuery.showsRowNumbers()) f.setOrder(if (oldItem != null && oldItem.getOrder() != -1) oldItem.getOrder() else items.size())
                        items.put(obj.index, f)
                        updateList()
                    }

                    override fun onRemoved(stdObjs: LinkedList<Message>, obj: Message) {
                        if (supportsStreamedListing()) {
                            updateList(true)
                            return
                        }
                        items.remove(obj.index)
                        updateList()
                    }

                    // Moves need no handling, since updateList sorts by type and name.
                    override fun onMoved(stdObjs: LinkedList<Message>, i1: Int, i2: Int) {}

                    override fun onBatch(bufferObjs: LinkedList<Message>, newObjs: Array<Message>) {
                        if (!suspended) {
                            for (obj in newObjs) {
                                val f = MessageItem(obj, listQuery)
                                // Keyed by U32_ATTR_11 when present, else by size + 1, so the
                                // first batch item without it goes under key 1 in an empty map.
                                val order = obj.getIntOrDefault(NovaValue.U32_ATTR_11, items.size() + 1)
                                items.put(order, f)
                            }
                            updateList()
                        }
                    }
                })
            }
        }
        // Runs through a safe call, so nothing starts when no sync was created; the argument is
        // true only outside streamed mode.
        messageSync?.start(!supportsStreamedListing())
        return v
    }
}
