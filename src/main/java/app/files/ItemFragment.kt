/*
 * Shows one configuration item from a router connection as tabbed panels in a ViewPager, keeps it
 * updated from a background polling thread, and lets the user edit, save, reset or run menu
 * actions on it. Callers set tool or gli, the selected index and the connection before
 * onCreateView, which builds or reuses the session in item, creates a RecyclerPanel per tab, and
 * then starts the loader thread or, for a new non-singleton item, only renders. Loader replies go
 * through onLoadResponse or onResolved into pendingItem and item, then updateView, which posts
 * toolbar, menu and tab changes to the UI thread. The fields running, loaderGeneration and
 * deadline are shared between UI callbacks and the loader thread. Saving sends the add command
 * when selectedIndex is -1 on a non-singleton tool and the set command otherwise.
 */
package app.files

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.garlevan.android.tikapp.activities.MainActivity
import com.garlevan.android.tikapp.activities.NorlarixActivity
import com.garlevan.android.tikapp.views.fields.FieldView
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicInteger
import com.garlevan.android.tikapp.R
import app.codes.NovaValue
import app.config.ConfigParser
import app.config.ConfigParser.FieldType
import app.fragment.NorlarixFragment
import app.interfaces.PanelPagerAdapter
import app.menu.ConfigGroup
import app.menu.FormField
import app.menu.ValueSet
import app.menu.filter.Router
import app.menu.message.Message
import app.menu.message.PathListener
import app.menu.message.PendingRequest
import app.panel.RecyclerPanel
import app.qrscan.DialogFactory
import app.queue.RouterConnection
import R.ConfigSession
import R.DisplayItem
import R.ListValue
import app.ui.tabs.SlidingTabLayout
import ui.filedialog.FileChooserDialog

/**
 * Instances are configured through setTool or setGli, setSelectedIndex, setItem, addExtraTool and
 * attachSession, or through loadItem. onCreateView reads that state once, then caches its view in
 * rootView.
 */
class ItemFragment : NorlarixFragment() {


    /**
     * Shown only when glic is set; the first updateView hides it again.
     */
    private var loadingBar: ProgressBar? = null

    /**
     * The session being displayed and edited; the panels are bound to it. Many methods dereference
     * it with !!, so it must be set before they run, which onCreateView ensures.
     */
    private var item: ConfigSession? = null
    /**
     * Most recent session built from a server reply; onResetConfirmed copies it back into item
     * after resetAll.
     */
    private var pendingItem: ConfigSession? = null

    private var menuButton: ImageButton? = null
    private var saveButton: FloatingActionButton? = null
    private var resetButton: FloatingActionButton? = null

    /**
     * One panel per tab of tool, including tabs not currently in the adapter; refreshTabs decides
     * which of them are added or removed.
     */
    private val rows = ArrayList<RecyclerPanel>()
    /**
     * True until the first reply after a loader start has been merged; that first merge copies
     * every entry and requests path-backed fields with load set to true.
     */
    private var firstRun: Boolean = true

    /**
     * Written by UI callbacks such as onPause, stopUpdates and onCopyClicked and read in the
     * loader thread's loops, hence volatile.
     */
    @Volatile
    private var running = false
    /**
     * Each createLoaderThread call increments this, and a loader thread keeps polling only while
     * the value it captured is still current, so starting a new loader ends any older one.
     */
    private val loaderGeneration = AtomicInteger()
    private var headerText: TextView? = null

    private var menuInitialized = false
    /**
     * Set when a loader thread first runs; onResume restarts polling only after that, so an item
     * that never started polling does not begin to on resume.
     */
    private var resumed = false


    /**
     * Listener registered on the connection for tool's path. It is replaced on each loader start,
     * and onDestroyView removes it and sends a message on the same path.
     */
    private var watcher: PathListener? = null

    /**
     * -1 marks an item that does not exist yet for a non-singleton tool, so saveItem uses the add
     * command; any other value is sent as the index of each request.
     */
    private var selectedIndex = -1

    /**
     * Absolute time in milliseconds at which the loader's current wait ends; onLoadResponse sets
     * it to 0 so the next request goes out without waiting.
     */
    private var deadline: Long = 0

    private var viewPager: ViewPager? = null

    /**
     * Describes the item being shown; setTool, loadItem or glic.definition in onCreateView replace
     * it.
     */
    private var tool = ConfigGroup()

    /**
     * Each entry gets its own menu entry that opens onNewItemClicked.
     */
    private val extraTools = ArrayList<ConfigGroup>()
    /**
     * Only when this is true does refreshTabs work out which panels should be visible.
     */
    private var hasMultipleTabs = false

    /**
     * Maps menu label to handler. buildMenu rebuilds it and showPopupMenu reads it; since labels
     * are keys, two actions with the same label keep only the last one.
     */
    private val menuItems = HashMap<String, MenuItem.OnMenuItemClickListener>()
    private var adapter: PanelPagerAdapter? = null
    /**
     * Returned as-is on later onCreateView calls, so panels, adapter and listeners are not built
     * twice.
     */
    private var rootView: View? = null

    /**
     * When set, its definition and index override tool and selectedIndex in onCreateView, and it
     * supplies title, identifier and subTitle.
     */
    private var glic: DisplayItem? = null
    private var commentButton: ImageButton? = null
    /**
     * Turned on by a particular error reply; after that the loader requests tool.getAllCommand()
     * and picks the object whose index equals selectedIndex.
     */
    private var useStdObjects = false

    private var tabIndicator: SlidingTabLayout? = null
    private var nameView: TextView? = null
    private var commentView: TextView? = null


    // Polls the item until updates are stopped
    fun createLoaderThread(): Thread {
        // The generation is taken before the thread exists, so a second call right away makes any
        // running loader exit at its next check, even before the new thread starts.
        val generation = loaderGeneration.incrementAndGet()
        return Thread {
            // A timeout above 100 ms turns on repeated polling; at or below it running stays false
            // and the do-while sends a single request. Example: timeoutMs 5000 polls every 5 s,
            // timeoutMs 50 sends one request. -1 means dynamic mode below.
            var timeout = tool.timeoutMs
            running = timeout > 100
            // Reset on every start so the first reply after a restart is merged as a full load;
            // resumed lets onResume restart polling later.
            firstRun = true
            resumed = true
            val dynamic = tool.timeoutMs == -1
            // Only in dynamic mode with raw items does each cycle use the fixed message id instead
            // of the tool's command.
            val trackIndices = dynamic && tool.usesRawItems()
            // For each watched field with a watched value set, a listener refreshes the adapter on
            // the UI thread and returns false while there is no activity or adapter; the field's
            // values are then fetched over the connection.
            for (f in tool.watchedFields) {
                if (f.valueNode != null) {
                    val valueSet = f.valueNode!!
                    if (valueSet.isWatched()) {
                        f.valueNode?.addListener(object : ValueSet.ValueCondition {
                            override fun isSatisfied(): Boolean {
                                if (norlarixActivity != null && adapter != null) {
                                    norlarixActivity?.runOnUiThread { adapter?.notifyDataSetChanged() }
                                    return true
                                }
                                return false
                            }
                        })
                        f.updateValues(connection!!)
                    }
                }
            }

            // A previous listener is unregistered and a message is sent on the tool path before a
            // new listener is added, so only one listener from this fragment stays registered for
            // the path.
            if (watcher != null) {
                val cancel = Message(false, 16646163, tool.getPath())
                cancel.setPriority(1000)
                connection!!.removeListener(watcher!!)
                connection!!.sendAsync(cancel, null)
            }
            watcher = PathListener(tool.getPath())
            watcher!!.setCallback { }
            connection!!.addListener(watcher!!)
            // Dynamic mode forces polling on, sends a tracking message, then one request whose
            // reply goes to onResolved instead of onLoadResponse; later cycles then poll every
            // 1000 ms.
            if (dynamic) {
                running = true
                val trackMessage = Message(true, 16646162, tool.getPath())
                trackMessage.setPriority(1000)
                val ph = PendingRequest(trackMessage)
                connection!!.sendHandler(ph)

                val m = Message(true, tool.getCommand(), tool.getPath())
                if (!tool.isSingleton()) {
                    m.setIndex(selectedIndex)
                }
                val pendingRequest = PendingRequest(m)
                pendingRequest.setCallback { msg -> onResolved(msg) }
                connection!!.sendHandler(pendingRequest)
                timeout = 1000
            }
            // For non-singleton tools the session number is set to the selected index before the
            // first poll.
            if (!tool.isSingleton()) {
                item!!.setNumber(selectedIndex)
            }

            // Each cycle picks the message id (fixed id in index-tracking mode, then the
            // all-objects command, else the normal command), sends the request, and sleeps in 5 ms
            // steps until the deadline passes or polling is stopped, superseded or detached.
            do {
                val msgId = when {
                    trackIndices -> 16646160
                    useStdObjects -> tool.getAllCommand()
                    else -> tool.getCommand()
                }
                val msg = Message(true, msgId, tool.getPath())
                if (!tool.isSingleton()) {
                    msg.setIndex(selectedIndex)
                }
                // Flags combine by bitwise OR; for example menu flags 8 and extra flags 0 give 8
                // or 5 = 13.
                msg.setField(
                    NovaValue.REQUEST_FLAGS,
                    tool.getMenuFlags() or 5 or tool.getExtraFlags()
                )
                val ph = PendingRequest(msg)
                ph.setCallback { response ->
                    onLoadResponse(response)
                }
                connection!!.sendHandler(ph)
                // The wait is measured from sending, not from the reply, and onLoadResponse can
                // cut it short by setting deadline to 0.
                deadline = System.currentTimeMillis() + timeout
                // Checked every 5 ms, so stopUpdates, onPause or a newer loader take effect within
                // one sleep step.
                while (running && generation == loaderGeneration.get() && deadline >= System.currentTimeMillis() && norlarixActivity != null) {
                    try {
                        Thread.sleep(5)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                }
            } while (running && generation == loaderGeneration.get() && NorlarixActivity.isConnected())
        }
    }

    /**
     * Handles the dynamic-mode request sent once per loader start. firstRun is passed to
     * copyValuesFrom and then cleared, so later calls pass false.
     */
    private fun onResolved(m : Message) {
        pendingItem = ConfigSession.fromResolved(m, tool, false)
        item!!.copyValuesFrom(pendingItem, firstRun)
        updateView()
        firstRun = false
    }

    /**
     * A reply for which hasIdentity is true is treated as a failure, as in onSaveResult. In
     * all-objects mode that stops polling; otherwise one error code switches to all-objects mode.
     * Either way deadline is zeroed so the loader continues at once.
     */
    private fun onLoadResponse(m: Message) {
        if (m.hasIdentity()) {
            if (useStdObjects) {
                running = false
            } else {
                // Fall back to requesting all objects
                if (m.getErrorCode() == 16646147) {
                    useStdObjects = true
                }
            }
            deadline = 0
            return
        }
        // In all-objects mode the reply carries several objects, and the one whose index equals
        // selectedIndex is used; if none matches, the whole reply is used.
        var source = m
        if (useStdObjects) {
            for (sub in m.stdObjects) {
                if (sub.index == selectedIndex) {
                    source = sub
                    break
                }
            }
        }
        val loaded = ConfigSession.fromResolved(source, tool, false)
        pendingItem = loaded

        // updateRates must see item's old timestamp, so it runs before refreshTimestamp replaces
        // it.
        loaded!!.updateRates(item!!.allEntries, item!!.timestamp)
        item!!.refreshTimestamp()
        // The first reply copies every entry in allEntries and requests data for path-backed
        // fields with load true. Later replies touch only items, skip entries the user changed
        // (isVisited), and overwrite only entries without a path or with pollInterval 0.
        if (firstRun) {
            for (l in item!!.allEntries) {
                if (l.def.path.isNotEmpty()) {
                    requestFieldData(l.def, true)
                }
                val v = pendingItem!!.findMatchingEntry(l.def)
                if (v != null) {
                    l.copyFrom(v)
                }
            }
            firstRun = false
        } else {
            for (l in item!!.items) {
                if (l.def.path.isNotEmpty()) {
                    requestFieldData(l.def, false)
                }
                if (!l.isVisited) {
                    val current = pendingItem
                    if (current != null) {
                        val q = current.findMatchingEntry(l.def)
                        if (q != null && (l.def.path.isEmpty() || l.def.pollInterval == 0)) {
                            // The flag from computeAutoFlag is passed to update with the new
                            // value.
                            val visited = computeAutoFlag(q)
                            l.update(q, visited)
                        }
                    }
                }
            }
        }
        updateView()
    }

    /**
     * True when the entry has a raw value and a non-structural definition, or when its definition
     * is runtime, a read-only alias or a status field.
     */
    private fun computeAutoFlag(entry: ListValue): Boolean {
        return (entry.rawValue != null && !entry.def.isStructural()) ||
                entry.def?.isRuntime() == true ||
                entry.def?.isReadOnlyAlias() == true ||
                entry.def?.isStatus() == true
    }

    /**
     * Called from reply callbacks off the UI thread, so view work is posted with runOnUiThread;
     * updateConditions runs even without an activity. Toolbar and menu are built only once, on the
     * first call that has an activity.
     */
    private fun updateView() {
        item!!.updateConditions()
        if (norlarixActivity == null) {
            return
        }
        if (!menuInitialized) {
            norlarixActivity?.runOnUiThread { refreshToolbarAndMenu() }
            // Set before the posted runnable runs, so a second updateView cannot post the menu
            // build again.
            menuInitialized = true
        }

        norlarixActivity?.runOnUiThread {
            loadingBar!!.visibility = View.GONE
            headerText!!.visibility = View.GONE
        }
        // refreshTabs does its own UI posting, so it is called directly here.
        refreshTabs()
    }

    private fun refreshToolbarAndMenu() {
        updateToolbar()
        buildMenu()
    }

    /**
     * The title is set from tool before the null check; the subtitle needs a toolbar and a
     * non-null item.
     */
    private fun updateToolbar() {
        val toolbar = norlarixActivity?.toolbar
        toolbar?.title = tool.toString()
        if (toolbar == null) {
            return
        }
        toolbar.subtitle = item!!.rootName
    }

    /**
     * A blank help text hides the name view, while a null one leaves it visible. A blank prompt
     * hides the comment view; otherwise the prompt is shown after the ";;; " prefix.
     */
    private fun updateHeaderViews() {
        val help = item?.helpText
        if (help != null && help.isBlank()) {
            nameView?.visibility = View.GONE
        } else {
            nameView?.visibility = View.VISIBLE
            nameView?.text = item?.helpText
        }

        val comment = item?.prompt
        if (comment != null && comment.isBlank()) {
            commentView?.visibility = View.GONE
            return
        }
        commentView?.visibility = View.VISIBLE
        commentView?.text = ";;; " + item?.prompt

    }


    /**
     * Rebuilds menuItems from scratch on every call, so entries from an earlier item state do not
     * remain.
     */
    private fun buildMenu() {
        menuItems.clear()
        val con = connection
        if (con != null) {
            val handler = con.getServiceManager()
            if (handler != null && !handler.canWrite()) {
                menuButton!!.visibility = View.GONE
            }
        }
        // Offers a Download entry only when the tool has the navigation flag.
        if (tool.hasNavFlag()) {
            menuItems["Download"] = MenuItem.OnMenuItemClickListener { item -> onDownloadItem(item) }
        }

        // Only root items matching the service manager and item are listed. "Key Manager" items
        // map by tab to key handlers, and "Update Key" gets none. Other items use
        // tool.addToService or a mapList group titled like f.tab; items with neither are skipped,
        // and TERM_OPEN groups get no entry.
        for (f in item!!.root.allItems) {

            if (connection != null
                && f.matches(connection!!.getServiceManager(), item!!)
            ) {
                if (f.open == "Key Manager") {
                    when (f.tab) {
                        "Export Key" -> menuItems[f.name] =
                            MenuItem.OnMenuItemClickListener { item -> onExportKey(item) }
                        "Update Key" -> {
                        }
                        "Import Key" -> menuItems[f.name] =
                            MenuItem.OnMenuItemClickListener { item -> onImportKey(item) }
                        "Paste Key" -> menuItems[f.name] =
                            MenuItem.OnMenuItemClickListener { item -> onPasteKey(item) }
                    }
                } else {
                    var action = tool.addToService(f)
                    if (action == null) {
                        for (group in tool.mapList) {
                            if (group.getTitle() == f.tab) {
                                action = group
                                break
                            }
                        }
                        if (action == null) {
                            continue
                        }
                    }
                    val found: ConfigGroup = action
                    val type = found.type3
                    if (type != FieldType.TERM_OPEN) {
                        menuItems[f.toString()] =
                            MenuItem.OnMenuItemClickListener { item ->
                                onToolItemClicked(
                                    found,
                                    f,
                                    item
                                )
                            }
                    }
                }
            }
        }

        // Each extra tool gets an entry that starts a new item for it.
        for (m in extraTools) {
            menuItems[m.toString()] =
                MenuItem.OnMenuItemClickListener { item -> onNewItemClicked(m, item) }
        }

        if (tool.isCollapsible) {
            menuItems["Copy"] =
                MenuItem.OnMenuItemClickListener { item -> onCopyClicked(item) }
        }
        // Selectables with an empty label are skipped because the label is the menu key.
        for (a in tool.selectables) {
            if (a.toString().isEmpty()) {
                continue
            }
            menuItems[a.toString()] =
                MenuItem.OnMenuItemClickListener { item -> onActionClicked(a, item) }
        }


        // Children become on/off toggles. Each needs an entry of the same name in item (!! throws
        // otherwise). A missing value starts at 0, and the entry is marked visited and keyed by
        // its own label so onToggleClicked can re-key it.
        for (m in tool.allChildren) {
            if (m.toString().isEmpty()) {
                continue
            }
            val lv = item!!.findNamedEntry(m.name)!!
            if (lv.rawValue == null) {
                lv.setValue(0)
            }
            lv.setVisited(true)
            menuItems[lv.toString()] =
                MenuItem.OnMenuItemClickListener { item -> onToggleClicked(lv, item) }
        }

        // The button is shown only when at least one entry exists.
        if (menuItems.isEmpty()) {
            menuButton!!.visibility = View.GONE
        } else {
            menuButton!!.visibility = View.VISIBLE
        }
    }

    /**
     * A new PopupMenu is built on each click from menuItems. HashMap iteration order decides item
     * order, not the order entries were added.
     */
    private fun showPopupMenu(gli: DisplayItem?, item: ConfigGroup) {
        val popup = PopupMenu(norlarixActivity, menuButton)
        val m = popup.menu

        val set = menuItems.entries
        for ((key, item1) in set) {
            m.add(key).setOnMenuItemClickListener(item1)
        }
        popup.show()
    }

    /**
     * Opens the create-document flow with the item's root name only when the write-storage check
     * passes; it returns false in every case.
     */
    private fun onDownloadItem(item: MenuItem): Boolean {
        if (Router.requestWriteStorage(norlarixActivity)) {
            norlarixActivity?.startCreateDocument(this.item!!.rootName)
        }
        return false
    }

    /**
     * Needs write-storage access and a name entry; the id entry defaults to "unknown-id". The
     * chooser is opened with mode 1 and ".key", and a picked directory leads to showExportDialog.
     */
    private fun onExportKey(item: MenuItem): Boolean {
        if (!Router.requestWriteStorage(norlarixActivity)) {
            return false
        }
        val rootName = this.item?.findOrCreate(NovaValue.STD_NAME)?.string
        val id = this.item?.findOrCreate(NovaValue.U32_ATTR_11)?.string ?: "unknown-id"
        if (rootName != null) {
            val d = FileChooserDialog(
                norlarixActivity,
                Environment.getExternalStorageDirectory(),
                1,
                ".key"
            )
            d.setSelectListener { path ->
                showExportDialog(id, rootName, path)
            }
            d.show()
            return true
        }
        norlarixActivity?.runOnUiThread {
            Toast.makeText(
                norlarixActivity,
                R.string.no_key_found,
                Toast.LENGTH_SHORT
            ).show()
        }
        return false
    }

    /**
     * The file name field starts as "<swId>.key", and the final path is the chosen directory plus
     * "/" plus the edited name. An existing file is deleted only after the user confirms
     * overwrite, and exportKey's returned message is shown as a toast.
     */
    private fun showExportDialog(swId: String, s: String, f: File) {
        val ad = AlertDialog.Builder(norlarixActivity!!).setTitle(R.string.export_key)
        val ll = LinearLayout(norlarixActivity)
        val padding = (MainActivity.density * 8).toInt()
        ll.setPadding(padding, padding, padding, padding)
        val et = EditText(norlarixActivity)
        val lpm = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        et.layoutParams = lpm
        et.setText("$swId.key")
        ll.addView(et)
        ad.setView(ll)
        ad.setPositiveButton(R.string.export) { _, _ ->
            val finalPath = f.absolutePath + "/" + et.text
            val file = File(finalPath)
            if (file.exists()) {
                AlertDialog.Builder(norlarixActivity!!).also {
                    it.setTitle(norlarixActivity!!.getString(R.string.file_exists, et.text))
                    it.setNegativeButton(android.R.string.no, null)
                    it.setPositiveButton(android.R.string.yes) { _, _ ->
                        file.delete()
                        val message = norlarixActivity?.exportKey(file, s)
                        Toast.makeText(norlarixActivity, message, Toast.LENGTH_SHORT).show()
                    }
                }.show()
            } else {
                val message = norlarixActivity?.exportKey(file, s)
                Toast.makeText(norlarixActivity, message, Toast.LENGTH_SHORT).show()
            }
        }
        ad.setNegativeButton(R.string.cancel, null)
        ad.show()
    }

    /**
     * Reads the whole chosen file as UTF-8 text and hands it to requestKeyman. The early return
     * after success means the failure toast appears only when opening or reading threw.
     */
    private fun onImportKey(item: MenuItem): Boolean {
        if (!Router.requestReadStorage(norlarixActivity)) {
            return false
        }
        val d = FileChooserDialog(
            norlarixActivity,
            Environment.getExternalStorageDirectory(),
            0,
            ""
        )
        d.setReadListener { f ->
            try {
                val raf = RandomAccessFile(f, "r")
                raf.use {
                    val buf = ByteArray(raf.length().toInt())
                    raf.readFully(buf)
                    norlarixActivity?.requestKeyman(String(buf, Charsets.UTF_8), R.style.key_dialog)
                }
                return@setReadListener
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            norlarixActivity?.runOnUiThread {
                Toast.makeText(
                    norlarixActivity,
                    R.string.key_import_failed,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        d.show()
        return true
    }

    /**
     * Accepts only plain-text or HTML clips, takes the first clip item's text or else its HTML
     * text, and passes that string to requestKeyman.
     */
    private fun onPasteKey(item: MenuItem): Boolean {
        val clipboard = norlarixActivity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val hasData = clipboard.hasPrimaryClip()
        if (!hasData) {
            return false
        }
        if (clipboard.primaryClipDescription?.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) != true &&
            clipboard.primaryClipDescription?.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML) != true
        ) {
            // Unsupported data type
            Toast.makeText(norlarixActivity, R.string.clipboard_unsupported, Toast.LENGTH_SHORT).show()
            return false
        }
        val clipItem = clipboard.primaryClip?.getItemAt(0)
        val pasteData = clipItem?.text ?: clipItem?.htmlText
        norlarixActivity?.requestKeyman("$pasteData", R.style.key_dialog)
        return true
    }

    /**
     * Turns the shown item into an unsaved copy: selectedIndex -1 makes the next save use the add
     * command, and polling stops so replies do not overwrite it. With prefix "p" and next id 2,
     * the new name is "p2" and the subtitle "p2 (copy)".
     */
    private fun onCopyClicked(item: MenuItem): Boolean {
        selectedIndex = -1
        running = false
        this.item!!.markAllVisible()
        Toast.makeText(
            norlarixActivity,
            "Copy created",
            Toast.LENGTH_SHORT
        ).show()
        val prefix = tool.tabPrefix
        if (prefix.isNotEmpty()) {
            val nextId = tool.getNextPrefix(prefix)
            val toolbar = norlarixActivity?.toolbar
            val name = "$prefix$nextId"
            toolbar?.subtitle = "$name (copy)"
            val labelOwner = tool.labelOwner
            // The new name is written to the label entry only when labelOwner is first-only; that
            // entry must exist.
            if (labelOwner.isFirstOnly) {
                this.item!!.findNamedEntry(labelOwner.firstText)!!
                    .setValue(name)
            }
        }
        updateView()
        return false
    }

    private fun onActionClicked(a: FormField, item: MenuItem): Boolean {
        DialogFactory.create(norlarixActivity, a, tool, this.item?.getResolver(null))
            ?.show()
        return false
    }

    /**
     * Flips the value between 0 and 1, so any nonzero value becomes 0. The label depends on the
     * value, so the handler is moved from the old label to the new one.
     */
    private fun onToggleClicked(lv: ListValue, item: MenuItem): Boolean {
        val oldName = lv.toString()

        lv.setValue(if (lv.int == 0) 1 else 0)
        this.item!!.update()

        adapter!!.notifyDataSetChanged()

        // Re-key the entry under the toggled value's label
        val actionItem = menuItems[oldName]
        menuItems.remove(oldName)

        if (actionItem != null) {
            menuItems[lv.toString()] = actionItem
        }
        return false
    }

    /**
     * Uses a fresh DisplayItem with no source and an empty FormField, so no values are carried
     * over into the new item.
     */
    private fun onNewItemClicked(m: ConfigGroup, item: MenuItem): Boolean {
        val gli = DisplayItem(this.item, null)

        val field = FormField()
        return dispatchItemAction(m, field, gli)
    }

    /**
     * A map with value mappings builds a child ItemFragment whose loadItem copies the mapped
     * values and saves at once, then attach() is called here. A map without mappings opens a
     * message list filtered by the field name. Anything else goes to dispatchItemAction.
     */
    private fun onToolItemClicked(action: ConfigGroup, f: FormField, item: MenuItem): Boolean {
        if (action.isMap && f.listeners.isNotEmpty()) {
            val fragment = ItemFragment()
            fragment.attachSession(connection)
            fragment.loadItem(this.item, f, true)
            attach()
            return true
        } else if (action.isMap) {
            val menuItem = NorlarixMenuFragment.MenuAction(NorlarixMenuFragment.RowType.list)
            menuItem.cmap = action

            val messageListFragment = MessageListFragment()
            messageListFragment.rootItem = menuItem.cmap!!
            messageListFragment.connection = norlarixActivity?.connection
            messageListFragment.pageIndex = -2
            messageListFragment.filterText = f.name
            return addChildFragment(messageListFragment)
        } else {
            val gli = this.item!!.getResolver(null)
            return dispatchItemAction(action, f, gli)
        }
    }

    /**
     * type3 must be non-null. ITEM and DO_IT open a full GafFragment for more than three fields,
     * or a dialog otherwise (4 fields gives the fragment, 3 the dialog). ACTION, QUERY and MAP
     * open child fragments; other types are logged and return false.
     */
    private fun dispatchItemAction(action: ConfigGroup, current: FormField, gli: DisplayItem): Boolean {
        when (action.type3!!) {
            FieldType.ITEM, FieldType.DO_IT -> {
                if (action.getItems().size > 3) {
                    val fragment = GafFragment()
                    fragment.setMap(action)
                    fragment.setFieldAndItem(current, gli)
                    norlarixActivity?.showFragment(fragment, true)
                } else {
                    val dialog = createToolDialog(action, current, gli)
                    dialog?.show()
                }
                return true
            }
            FieldType.ACTION -> {
                val fragment = GafFragment()
                val bundle = Bundle()
                fragment.setMap(action)
                fragment.arguments = bundle
                fragment.setFieldAndItem(current, gli)
                addChildFragment(fragment)
                return true
            }
            FieldType.QUERY -> {
                val fragment = QuickFilterFragment()
                val bundle = Bundle()
                fragment.arguments = bundle
                fragment.filter = action
                fragment.setOrigin(current, gli)
                addChildFragment(fragment)
                return true
            }
            FieldType.MAP -> {
                val menuItem = NorlarixMenuFragment.MenuAction(NorlarixMenuFragment.RowType.list)
                menuItem.cmap = action
                menuItem.title = action.prefixName

                val norlarixMenuFragment = NorlarixMenuFragment()
                norlarixMenuFragment.action = menuItem
                norlarixMenuFragment.setNorlarixActivity(norlarixActivity)
                addChildFragment(norlarixMenuFragment)
                return true
            }
            else -> {
                Log.d("TikApp", "gtia: unknown type - " + action.type3)
                return false
            }
        }
    }

    private fun showOpenError() {
        Toast.makeText(norlarixActivity,
            "Failed to open item",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Runs on its own thread started by onCreateView; waits 500 ms and then flushes the adapter on
     * the UI thread.
     */
    private fun delayedRefresh() {
        try {
            Thread.sleep(500)
            norlarixActivity?.runOnUiThread { adapter!!.flush() }
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * A read-only tool is not sent, only attach() is called. Validation errors are joined by
     * newlines with the final one trimmed, shown unless dryRun, and return false. True means a
     * request was sent, not that the save worked; onSaveResult handles the reply.
     */
    private fun saveItem(dryRun: Boolean = false): Boolean {
        if (!tool.isReadOnly()) {
            val errors = item!!.validationErrors
            if (errors.isNotEmpty()) {
                var msg = ""
                for (s in errors) {
                    msg += "$s\n"
                }
                msg = msg.substring(0, msg.length - 1)
                if (!dryRun) {
                    Toast.makeText(this.context, msg, Toast.LENGTH_LONG).show()
                }
                return false
            }

            // A non-singleton item with no index yet is created with the add command; everything
            // else is updated with the set command.
            val command = if (selectedIndex == -1 && !tool.isSingleton()){
                tool.getAddCommand()
            } else {
                tool.getSetCommand()
            }

            val message = Message(true, command, tool.getPath())
            message.addFields(item!!.collectOutput(false))
            message.setIndex(selectedIndex)
            val request = PendingRequest(message)
            request.setCallback { msg -> onSaveResult(dryRun, msg) }
            connection!!.sendHandler(request)

        } else {
            attach()
        }
        return true
    }

    /**
     * The tool parameter hides the fragment's tool field inside this method. Builds a separate
     * session for the dialog, fills it through the field's mappings from gli, and adds one locked
     * FieldView per field.
     */
    private fun createToolDialog(
        tool: ConfigGroup,
        current: FormField?,
        gli: DisplayItem?
    ): AlertDialog? {

        if (norlarixActivity == null) {
            return null
        }
        val dia = AlertDialog.Builder(norlarixActivity!!)
        val nitem = ConfigSession.create(tool)
        nitem.updateConditions()
        // Mappings are applied only when both a field and a current item exist; gli must then be
        // non-null.
        if (current != null && item != null) {
            for (mapping in current.listeners) {
                mapping.apply(gli!!, nitem)
            }
        }
        val ll = LinearLayout(norlarixActivity)
        ll.orientation = LinearLayout.VERTICAL
        val padding = (MainActivity.density * 16).toInt()
        ll.setPadding(padding, padding, padding, padding)
        dia.setView(ll)
        val views = ArrayList<FieldView>()
        for (m in tool.getItems()) {
            if (m.hasValueNode()) {
                m.updateValues(ConfigParser.handler)
            }
            val sv = FieldView.createFromField(norlarixActivity, m, connection?.getServiceManager())
            sv.listValue = nitem.findMatchingEntry(m)!!
            sv.listValue.setVisited(true)
            sv.setValue(sv.listValue)
            sv.lock()
            ll.addView(sv)
            // Only dirty fields are shown, and onChangeListener recomputes this for every view
            // after each change.
            sv.setVisibility(if (sv.listValue.isDirty) View.VISIBLE else View.GONE)
            sv.setValueChangeListener { e ->
                onChangeListener(sv, nitem, views, e)
            }
            views.add(sv)
        }
        // The dialog text is the confirm text when one exists, otherwise the title.
        if (tool.getConfirm().isEmpty()) {
            dia.setMessage(tool.getTitle())
        } else {
            dia.setMessage(tool.getConfirm())
        }
        dia.setPositiveButton(tool.getTitle(), null)
        dia.setNegativeButton(R.string.cancel, null)
        val d = dia.create()
        // The positive button's listener is replaced after create(), so onToolDialogOk handles the
        // click instead of the null listener set on the builder.
        d.setButton(AlertDialog.BUTTON_POSITIVE, tool.getTitle()) { dialog, _ ->
            onToolDialogOk(tool, nitem, dialog)
        }
        return d
    }

    /**
     * Singletons use the set command and others the action command. An error reply shows a toast
     * on the UI thread; success dismisses the dialog.
     */
    private fun onToolDialogOk(tool: ConfigGroup, nitem: ConfigSession, dialog: DialogInterface) {
        val message = Message(
            true,
            if (tool.isSingleton()) tool.getSetCommand() else tool.getActionCommand(),
            tool.getPath()
        )
        message.addFields(nitem.collectOutput(true))
        val request = PendingRequest(message)
        request.setCallback { msg ->
            if (msg.hasIdentity()) {
                norlarixActivity?.runOnUiThread { showErrorToast(msg) }
            } else {
                dialog.dismiss()
            }
        }
        connection!!.sendHandler(request)
    }

    /**
     * One change can alter conditions for other fields, so after applying it every view's
     * visibility is recomputed from its dirty flag.
     */
    private fun onChangeListener(
        sv: FieldView,
        nitem: ConfigSession,
        views: List<FieldView>,
        e: FieldView.FieldValue?
    ) {
        sv.applyValue(e)
        nitem.updateConditions()
        for (r in views) {
            r.setVisibility(if (r.listValue.isDirty) View.VISIBLE else View.GONE)
        }
    }

    /**
     * A dry run shows nothing. On success a snackbar names the item, its action sends a default
     * message, and attach() is called.
     */
    private fun onSaveResult(dryRun: Boolean, msg: Message) {
        if (!dryRun && norlarixActivity != null) {
            if (msg.hasIdentity()) {
                norlarixActivity?.runOnUiThread {
                    showErrorToast(msg)
                }
            } else {
                val root = norlarixActivity!!.getRootLayout()
                val message = item!!.rootName + " " + norlarixActivity!!.getString(R.string.saved)
                Snackbar.make(root, message, Snackbar.LENGTH_LONG)
                    .setAction(R.string.snackbar_action) {
                        onSnackbarAction(
                            it
                        )
                    }
                    .show()
                attach()
            }
        }

    }

    private fun showErrorToast(msg: Message) {
        Toast.makeText(
            norlarixActivity,
            msg.getErrorMessage(),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Sends Message.DEFAULT_MESSAGE without a callback, so its reply is ignored.
     */
    private fun onSnackbarAction(v: View) {
        val request = PendingRequest(Message.DEFAULT_MESSAGE)
        connection?.sendHandler(request)
    }

    /**
     * Goes through refresh, so unsaved changes prompt before leaving.
     */
    private fun onBackClick(v: View) {
        refresh()
    }

    private fun onSaveClick(v: View) {
        saveItem(false)
    }

    private fun onResetClick(v: View) {
        confirmReset()
    }

    /**
     * Fields without a path send nothing. Otherwise a request with the fixed message id on the
     * field's own path is sent, and its reply is merged by onFieldData.
     */
    private fun requestFieldData(f: FormField, load: Boolean) {
        if (f.path.isNotEmpty()) {
            val m = Message(
                true,
                16646160,
                f.path
            )
            val ph = PendingRequest(m)
            ph.setCallback { msg ->
                onFieldData(f, load, msg)
            }
            connection!!.sendHandler(ph)
        }
    }

    /**
     * The reply is read against the field applied to tool and merged with the flag set to true.
     * Only requests made on the first load refresh the tabs.
     */
    private fun onFieldData(f: FormField, load: Boolean, msg: Message) {
        val session = ConfigSession.fromResolved(msg, f.applyTo(tool), false)
        item!!.copyValuesFrom(session, true)
        if (load) {
            refreshTabs()
        }
    }

    /**
     * A null tool is logged and ignored, so the previous tool stays in use.
     */
    fun setTool(tool: ConfigGroup?) {
        if (tool != null) {
            this.tool = tool
            return
        }
        Log.w("GIF2", "trying to set null map.")
    }

    fun setGli(gli: DisplayItem?) {
        this.glic = gli
    }

    fun setItem(item: ConfigSession) {
        this.item = item
    }

    fun setSelectedIndex(select: Int) {
        this.selectedIndex = select
    }

    fun addExtraTool(tool: ConfigGroup) {
        extraTools.add(tool)
    }

    /**
     * Adds a listener that refreshes the pages when a watched field's values change,
     * and requests the values of fields that have none yet.
     */
    fun bindFieldWatchers() {
        for (m in tool.watchedFields) {
            if (m.hasValueNode()) {
                m.valueNode!!.setListener(object : ValueSet.ValueCondition {
                    override fun isSatisfied(): Boolean {
                        if (norlarixActivity != null && adapter != null) {
                            norlarixActivity?.runOnUiThread { adapter?.notifyDataSetChanged() }
                            return true
                        }
                        return false
                    }
                })
                val valueSet = m.valueNode
                if (valueSet != null && valueSet.isEmpty()){
                    valueSet.markUnresolved()
                    if (norlarixActivity != null) {
                        m.refreshValues(connection!!, true)
                    }
                }
            }
        }
    }

    /**
     * May run off the UI thread, so panel changes are collected here and applied in one posted
     * batch. With one tab, visibility is not evaluated but each panel is still told to refresh.
     */
    fun refreshTabs() {
        if (norlarixActivity == null) {
            Log.w("Item", "Tried to update null act")
            return
        }
        norlarixActivity?.runOnUiThread { updateHeaderViews() }
        val toAdd = ArrayList<RecyclerPanel>()
        val toRem = ArrayList<RecyclerPanel>()
        for (tfv in rows) {
            if (hasMultipleTabs) {
                val field = tfv.item
                var parentVisible = true
                // A tab is shown when its parent field (if any) matches, it has a name, and its
                // selector entry's raw value, 0 when null, satisfies the predicate. A missing
                // selector entry counts as a match, but a missing parent field throws.
                if (field.on.isNotEmpty()) {
                    val parent = item!!.root.findFieldByName(field.on)!!
                    parentVisible = parent.matches(connection!!.getServiceManager(), item!!)
                }
                val unnamed = field.name.isEmpty()
                var conditionMet = true
                if (field.selon.isNotEmpty()) {
                    val lv = item!!.findNamedEntry(field.selon)
                    if (lv != null) {
                        conditionMet = field.predicate.matchesValue(connection!!.getServiceManager(), lv.rawValue ?: 0)
                    }
                }
                if (parentVisible && !unnamed && conditionMet) {
                    if (!adapter!!.contains(tfv)) {
                        toAdd.add(tfv)
                    }
                } else {
                    if (adapter!!.contains(tfv)) {
                        toRem.add(tfv)
                    }
                }
            }
            norlarixActivity?.runOnUiThread { tfv.notifyDataChanged() }
        }
        norlarixActivity?.runOnUiThread { applyPanelChanges(toAdd, toRem) }
    }

    /**
     * The tab indicator is rebound and the adapter notified only when a panel was actually added
     * or removed.
     */
    private fun applyPanelChanges(toAdd: ArrayList<RecyclerPanel>, toRem: ArrayList<RecyclerPanel>) {
        for (panel in toAdd) {
            adapter!!.addPanel(panel)
        }
        for (panel in toRem) {
            adapter!!.removePanel(viewPager, panel)
        }
        if (toAdd.size + toRem.size > 0) {
            tabIndicator!!.setViewPager(viewPager)
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * origin must be non-null. If the field does not resolve to a group, the method returns with
     * nothing changed. Otherwise it builds a new session and copies each mapped source entry into
     * its target, marked visited so it is sent on save.
     */
    fun loadItem(
        origin: ConfigSession?,
        field: FormField,
        startSaveTask: Boolean
    ) {

        val parent = origin!!.root.root.addToService(field) ?: return
        tool = parent
        item =
            ConfigSession.buildWithFlag(parent, true)
        for (mapping in field.listeners) {
            val listener1 = origin.findNamedEntry(mapping.src)
            val listener2 = item!!.findNamedEntry(mapping.dst)

            if (listener1 != null && listener2 != null) {
                listener2.copyFrom(listener1)
                listener2.setVisited(true)
            }
        }

        // Falls back to ConfigParser.handler when no connection was attached. Without an activity
        // the save runs as a dry run, so no toast or snackbar is attempted.
        if (startSaveTask) {
            if (connection == null) {
                connection = ConfigParser.handler
            }

            if (connection != null) {
                saveItem(norlarixActivity == null)
            } else {
                Log.e("List Item", "Failed to save. Connection not ready")
            }
        }

    }


    fun attachSession(con: RouterConnection?) {
        connection = con
    }

    /**
     * Changed means any entry that is neither a read-only alias nor hidden has been visited. In
     * that case the user chooses save or discard; otherwise the fragment leaves directly through
     * attach().
     */
    override fun refresh() {
        val current = item
        if (current != null) {
            val changed = current.items.any {
                !it.def.isReadOnlyAlias() && !it.def.isHide() && it.isVisited
            }
            if (changed && norlarixActivity != null) {
                val ad = AlertDialog.Builder(norlarixActivity!!)
                ad.setTitle(R.string.unsaved_changes)
                ad.setPositiveButton(R.string.save) { dialog, _ -> onSaveConfirmed(dialog) }
                ad.setNegativeButton(R.string.discard) { dialog, _ -> onDiscardConfirmed(dialog) }
                ad.show()
                return
            }
        }
        attach()
    }

    override val layoutResId: Int get() {
        if (tool.isExpanded()) {
            return 4
        }
        return 1
    }

    fun getName(): String? {
        return tool.displayName
    }

    override val colors: IntArray get() {
        return tool.getPath()
    }

    override val menuResId: Int get() {
        return selectedIndex
    }

    /**
     * Uses glic's full value; if that is blank, glic's definition name, and if there is no glic,
     * tool's display name.
     */
    override val title: String get() {
        var title = glic?.getFullValue() ?: ""
        if (title.isBlank()) {
            val name = glic?.definition?.displayName
            if (name != null) {
                return name
            }
            title = tool.displayName
        }
        return title
    }

    /**
     * Without glic the index part becomes "null", for example "Name_null".
     */
    override val identifier: String get() {
        return title + "_" + glic?.index
    }

    override val subTitle: String get() {
        return glic?.definition?.displayName ?: tool.displayName
    }

    /**
     * The loader thread exits at its next 5 ms check or after the current cycle.
     */
    fun stopUpdates() {
        running = false
    }

    override val baseUrl: String get() = ""

    override fun onAttached() {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A cached view is returned as-is, and only the field watchers are rebound.
        if (rootView != null) {
            bindFieldWatchers()
            return rootView
        }
        val view = inflater.inflate(R.layout.fragment_item,
            container, false)
        if (MainActivity.isCrashOptedIn()) {
            FirebaseCrashlytics.getInstance().setCustomKey("last_UI_fragment", "GIF")
        }

        // The session is built from glic's definition and index when glic is set, from tool with
        // selectedIndex otherwise. A tool with an empty path is reported, gets a default session
        // and an error toast, and leaves at once, returning a view that is not wired up or cached.
        if (item == null) {
            if (glic != null) {
                item = ConfigSession.buildDefaults(glic?.definition)
                item!!.setNumber(glic?.index ?: selectedIndex)
            } else if (tool.getPath().isEmpty()) {
                val msg = String.format(
                    "Failed to load GLI for %s (%s), id: %d",
                    tool.toString(),
                    tool.fullPath,
                    selectedIndex
                )
                if (MainActivity.isCrashOptedIn()) {
                    FirebaseCrashlytics.getInstance().recordException(Throwable(msg))
                }
                item = ConfigSession.buildDefaults(tool)
                norlarixActivity?.runOnUiThread { showOpenError() }
                attach()
                return view
            } else {
                item = ConfigSession.buildDefaults(tool)
                item!!.setNumber(selectedIndex)
            }
        }

        viewPager = view.findViewById(R.id.pager)
        headerText = view.findViewById(R.id.header_text)
        loadingBar = view.findViewById(R.id.loading_bar)
        saveButton = view.findViewById(R.id.save_button)
        resetButton = view.findViewById(R.id.reset_button)
        menuButton = view.findViewById(R.id.menu_button)
        commentButton = view.findViewById(R.id.comment_button)
        nameView = view.findViewById(R.id.name_text)
        commentView = view.findViewById(R.id.comment_text)

        saveButton!!.setImageResource(R.drawable.btn_save)
        resetButton!!.setImageResource(R.drawable.btn_reset)

        val backButton = view.findViewById<Button>(R.id.back_button)
        val title = view.findViewById<TextView>(R.id.title_text)
        val subTitle: CollapsingToolbarLayout = view.findViewById(R.id.collapsing_toolbar)

        // glic overrides selectedIndex and tool here, so later code and the loader use its
        // definition and index.
        if (glic != null) {
            headerText!!.text = glic!!.getFullValue()
            loadingBar!!.visibility = View.VISIBLE
            headerText!!.visibility = View.VISIBLE
            selectedIndex = glic!!.index
            tool = glic!!.definition
            if (tool.isMap) {
                title.text = glic!!.getFullValue()
            } else if (tool.displayName.isBlank()) {
                val params = subTitle.layoutParams as AppBarLayout.LayoutParams
                params.scrollFlags = 0
                subTitle.layoutParams = params
                title.visibility = View.GONE
            } else {
                title.text = tool.displayName
            }

            title.visibility = View.VISIBLE
        } else {
            loadingBar!!.visibility = View.GONE
            headerText!!.visibility = View.GONE
            title.visibility = View.GONE
        }

        if (MainActivity.isCrashOptedIn()) {
            FirebaseCrashlytics.getInstance().setCustomKey("last_UI_gif", tool.displayName)
        }
        backButton.setText(R.string.back)
        backButton.setOnClickListener {onBackClick(it)}
        commentButton?.visibility = View.GONE
        // Save and reset are hidden when the tool is read-only or the service manager reports no
        // write access; the comment button can only appear when they are shown.
        if (tool.isReadOnly() || connection?.getServiceManager()?.canWrite() == false) {
            saveButton!!.hide()
            resetButton!!.hide()
        } else {
            saveButton!!.setOnClickListener { onSaveClick(it) }
            resetButton!!.setOnClickListener { onResetClick(it) }

            if (tool.hasComment()
                && item?.isPrefixType != true && glic?.isRequired != true) {
                commentButton?.visibility = View.VISIBLE
                commentButton?.setOnClickListener { onCommentClick(it) }
            }
        }

        menuButton!!.setOnClickListener { showPopupMenu(glic, tool) }

        adapter = PanelPagerAdapter()

        // Every tab gets a panel in rows. Only tabs that are not hidden, have no parent field and,
        // with several tabs, have a name start in the adapter; refreshTabs adds the conditional
        // ones later.
        hasMultipleTabs = (tool.getTabs().size > 1)

        for (i in tool.getTabs()) {
            val row = RecyclerPanel(
                inflater,
                i,
                item,
                this
            )
            rows.add(row)
            if (i.isHide() || i.on.length != 0 || hasMultipleTabs && i.toString().isEmpty()) {
                continue
            }
            adapter!!.addPanel(row)
        }

        item!!.setListener(object : ConfigSession.ConfigListener {
            override fun onChange(field: FormField, value: ListValue) {
                // A visited AUTOSET field is sent at once. If polling has stopped by the time the
                // reply arrives, the loader restarts after 100 ms. Every change then clears the
                // entry's visited flag.
                if (field.type2 == FieldType.AUTOSET && value.isVisited) {
                    val m = tool.newMessage(true,
                        -1
                    ).setField(
                        field.id,
                        value.rawValue
                    )
                    val ph = PendingRequest(m)
                    ph.setCallback {
                        if (!running) {
                            try {
                                Thread.sleep(100)
                                createLoaderThread().start()
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }

                        }
                    }
                    connection!!.sendHandler(ph)
                }
                value.setVisited(false)
            }

            override fun onReset() {
            }
        })



        viewPager!!.setAdapter(adapter)

        // The indicator is added to this view's app bar; onDestroyView removes it through the
        // activity's app bar.
        tabIndicator = SlidingTabLayout(norlarixActivity, -1, -1)
        val header = view.findViewById<AppBarLayout>(R.id.app_bar)
        header.addView(tabIndicator)
        tabIndicator!!.setViewPager(viewPager)
        if (norlarixActivity != null) {
            val theme = norlarixActivity!!.theme
            val typedValue = TypedValue()
            theme.resolveAttribute(R.attr.toolbar_background, typedValue, true)
            tabIndicator!!.setSelectedIndicatorColors(
                ContextCompat.getColor(norlarixActivity!!, R.color.tab_indicator))
            tabIndicator!!.visibility = View.VISIBLE
            tabIndicator!!.setBackgroundColor(typedValue.data)
        }
        adapter!!.notifyDataSetChanged()

        // The indicator is shown only when there is more than one tab, and hasMultipleTabs is
        // recomputed to match.
        if (tool.getTabs().size > 1) {
            hasMultipleTabs = true
            tabIndicator!!.visibility = View.VISIBLE
        } else {
            hasMultipleTabs = false
            tabIndicator!!.visibility = View.GONE
        }

        // A new non-singleton item has nothing to load, so it is only rendered; otherwise polling
        // starts.
        if (selectedIndex == -1 && !tool.isSingleton()) {
            updateView()

        } else {
            createLoaderThread().start()
        }
        bindFieldWatchers()
        // Uses a separate thread because delayedRefresh sleeps for 500 ms.
        Thread { delayedRefresh() }.start()
        buildMenu()
        rootView = view
        return view
    }


    private fun onCommentClick(v: View) {
        showCommentDialog(v)
    }

    /**
     * The comment dialog starts with the current prompt. OK stores the text, Clear stores an empty
     * prompt, and Cancel only closes the dialog.
     */
    private fun showCommentDialog(v: View) {
        val wbActivity = norlarixActivity ?: return
        val ad = AlertDialog.Builder(wbActivity)
        ad.setTitle(R.string.comment)

        val lpm = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        val input = EditText(wbActivity)
        input.setText(item?.prompt ?: "")
        input.layoutParams = lpm
        val pad = (MainActivity.density * 16).toInt()
        val container = LinearLayout(wbActivity)
        container.setPadding(pad, 0, pad, 0)
        container.addView(input)
        ad.setView(container)
        ad.setPositiveButton(android.R.string.ok) { _, _ ->
            onCommentSaved(input, this, wbActivity)
        }
        ad.setNeutralButton(R.string.clear) { _, _ ->
            onCommentCleared(this, wbActivity)
        }
        ad.setNegativeButton(android.R.string.cancel) { dialog, _ ->
            onDialogCancelled(dialog)
        }
        ad.show()
    }

    /**
     * Stops polling and, when a listener was registered, unregisters it and sends the same message
     * on the tool path as a loader restart does.
     */
    override fun onDestroyView() {
        norlarixActivity?.getAppBar()?.removeView(tabIndicator)
        running = false
        if (watcher != null) {
            val msg = Message(false, 16646163, tool.getPath())
            msg.setPriority(1000)
            connection!!.removeListener(watcher!!)
            connection!!.sendAsync(msg, null)
        }
        super.onDestroyView()
    }

    /**
     * Stops polling; onResume restarts it.
     */
    override fun onPause() {
        running = false
        super.onPause()
    }

    /**
     * Restarts polling only when it is stopped and a loader ran before, and reapplies the status
     * bar color from the theme.
     */
    override fun onResume() {
        if (norlarixActivity != null) {
            val theme = norlarixActivity!!.theme
            val typedValue = TypedValue()
            theme.resolveAttribute(R.attr.toolbar_background, typedValue, true)
            norlarixActivity?.applyStatusBarColor(typedValue.data)
        }
        if (!running && resumed) {
            createLoaderThread().start()
        }
        updateToolbar()
        super.onResume()
    }


    override fun onStop() {
        super.onStop()
    }

    private fun confirmReset() {
        if (norlarixActivity == null) {
            return
        }
            AlertDialog.Builder(norlarixActivity!!)
                .setTitle("Reset changes?")
                .setPositiveButton("Yes") { dialog, _ ->
                    onResetConfirmed(
                        dialog
                    )
                }
                .setNegativeButton("No", null)
                .show()
    }

    /**
     * Clears the user's edits, then reapplies the last server reply if one arrived; without one,
     * the entries stay reset.
     */
    private fun onResetConfirmed(dialog: DialogInterface) {
        item?.resetAll()
        val loaded = pendingItem
        if (loaded != null) {
            item?.copyValuesFrom(loaded, true)
        }

        norlarixActivity?.runOnUiThread { adapter!!.notifyDataSetChanged() }
    }

    private fun onSaveConfirmed(dialog: DialogInterface) {
        saveItem(false)
    }

    private fun onDiscardConfirmed(dialog: DialogInterface) {
        attach()
    }

    /**
     * Marking the prompt entry visited makes refresh count the comment as an unsaved change.
     */
    private fun onCommentSaved(input: EditText, h0: ItemFragment, wbActivity: NorlarixActivity) {
        val value = input.text.toString()
        h0.item?.setPrompt(value)?.setVisited(true)
        wbActivity.runOnUiThread { setCommentText(value) }
    }

    private fun setCommentText(value: String) {
        if (commentView == null) {
            return
        }
        commentView!!.text = value
    }

    /**
     * Stores an empty prompt, marks it visited so it is saved, and empties the comment view on the
     * UI thread.
     */
    private fun onCommentCleared(h0: ItemFragment, wbActivity: NorlarixActivity) {
        h0.item?.setPrompt("")?.setVisited(true)
        wbActivity.runOnUiThread { clearCommentText() }
    }

    private fun clearCommentText() {
        if (commentView == null) {
            return
        }
        commentView!!.text = ""
    }

    private fun onDialogCancelled(dialog: DialogInterface) {
        dialog.cancel()
    }
}
