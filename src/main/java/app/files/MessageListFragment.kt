package app.files

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.core.util.valueIterator
import app.adapter.EntryAdapter
import app.adapter.FilterableListAdapter
import app.codes.NovaValue
import app.columns.ColumnConfig
import app.columns.TableRowHolder
import app.columns.TreeItem
import app.config.ConfigParser.FieldType
import app.fragment.NorlarixFragment
import app.interfaces.InterfaceListAdapter
import app.menu.ConfigGroup
import app.menu.FormField
import app.menu.message.Message
import R.MessageItem
import R.MessageMap
import R.ConfigSession
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.ViewIds
import app.sync.MessageSync
import app.touch.DragCallback
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.LinkedList
import java.util.Vector
import kotlin.jvm.internal.Ref

class MessageListFragment : NorlarixFragment() {

    /** The list's definition: its path, fields and commands. */
    lateinit var rootItem: ConfigGroup
    /** The drawer level the list was opened from (-2 from an item's field). */
    var pageIndex: Int = 0
    /** The title the list was opened under; the group's own title when empty. */
    var tableName: String = ""
    /** Rows are shown only when one of their values contains this text (any case). */
    var filterText: String = ""

    /** Every object of the path, by index. */
    var messages = MessageMap()
    /** The rows shown, in order; the adapter's rows follow its header row. */
    val visibleMessages = Vector<MessageItem>()
    private var busy = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The fields a filter can be set on, and the spinner that lists them. */
    val fields = ArrayList<FormField>()
    var operatorAdapter: EntryAdapter? = null
    private val filterItem = FilterItem()

    /** Keeps messages in step with the router while the list is shown. */
    var loader: MessageSync? = null
    private var listConfig: ColumnConfig? = null
    private var adapter: InterfaceListAdapter? = null
    private var itemsFoundText: TextView? = null
    private var progressBar: ProgressBar? = null
    private var filterContainer: LinearLayout? = null
    /** The table's header row, in table mode: tapping a column sorts the rows by its field. */
    private var tableHeader: TableRowHolder? = null
    private var sortBy: FormField? = null
    private var ascending = true
    /** The filter sent to the router, as the filter row reads ("name is ether1"); empty when none. */
    private var routerFilter = ""

    /** The field the rows are sorted by, or null for the list's own order. */
    val sortField: FormField? get() = sortBy
    val isSortAscending: Boolean get() = ascending

    fun setSortField(field: FormField?) {
        sortBy = field
    }

    fun setSortAscending(ascending: Boolean) {
        this.ascending = ascending
    }

    /** The filter being edited: the operator code chosen and the value typed. */
    class FilterItem {
        var selection: Pair<Int?, String?> = Pair(null, null)
    }

    override val title: String get() = if (tableName.isNotEmpty()) tableName else rootItem.getTitle()
    override val subTitle: String get() = ""
    override val identifier: String get() = rootItem.getName(false)
    override val baseUrl: String get() = ""
    override val colors: IntArray? get() = rootItem.getPath()
    override val layoutResId: Int get() = 1
    override val menuResId: Int get() = -1

    override fun onAttached() {
        loader?.stop()
    }

    /** Back: closes the list. */
    override fun refresh() {
        attach()
    }

    /** The list's column options, read from its definition on first use. */
    fun getListConfig(): ColumnConfig {
        return listConfig ?: ColumnConfig().also { it.loadFromMap(rootItem); listConfig = it }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(LayoutIds.messageList, container, false)
        itemsFoundText = root.findViewById(ViewIds.itemsFound)
        progressBar = root.findViewById(ViewIds.loadingItems)
        filterContainer = root.findViewById(ViewIds.filterContainer)
        // Shown as loading until the first sync, so an empty list is not announced too early.
        progressBar!!.visibility = View.VISIBLE
        itemsFoundText!!.visibility = View.GONE

        val recyclerView = root.findViewById<RecyclerView>(ViewIds.listView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        adapter = InterfaceListAdapter(visibleMessages, messages, rootItem, this)
        // The list options of the settings (ColumnConfig.loadFromMap): comments, table mode.
        val config = getListConfig()
        adapter!!.showComments = config.isComments
        adapter!!.tableMode = config.isTable
        adapter!!.searchInfo = ListState()
        adapter!!.updateSearchStatus()
        recyclerView.adapter = adapter
        if (config.isTable) {
            tableHeader = TableRowHolder.create(requireContext(), this)
            root.findViewById<LinearLayout>(ViewIds.tableHeaderLayout).addView(tableHeader!!.itemView)
            bindTableHeader()
        }
        updateFab(root)
        // Dragging rows is enabled only for ordered lists that are not read-only.
        val callback = DragCallback(adapter!!)
        callback.setDragEnabled(rootItem.showsRowNumbers() && !rootItem.isReadOnly())
        ItemTouchHelper(callback).attachToRecyclerView(recyclerView)

        val searchView = root.findViewById<SearchView>(ViewIds.searchView)
        // Both text changes and submits apply the text as the row filter.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(text: String): Boolean {
                filterText = text
                refreshFilteredMessages()
                return false
            }

            override fun onQueryTextChange(text: String): Boolean {
                filterText = text
                refreshFilteredMessages()
                return false
            }
        })
        searchView.visibility = if (filterText.isNotEmpty()) View.VISIBLE else View.GONE
        if (filterText.isNotEmpty()) searchView.setQuery(filterText, false)

        buildFilter(root)

        val toolbar = norlarixActivity?.toolbar
        if (toolbar != null) {
            toolbar.title = title
            toolbar.subtitle = ""
            val menu = toolbar.menu
            menu.clear()
            val searchItem = menu.add("Search")
            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            searchItem.setOnMenuItemClickListener {
                searchView.visibility = if (searchView.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                false
            }
            // A list with no field to filter on gets no filter entry.
            if (fields.isNotEmpty()) {
                val filterMenuItem = menu.add("Filter")
                filterMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                filterMenuItem.setOnMenuItemClickListener {
                    filterContainer!!.visibility =
                        if (filterContainer!!.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                    false
                }
            }
        }
        return root
    }

    /**
     * The filter row: a spinner of the fields that offer operators, one of their operators, the
     * value and the button that sends the filter to the router.
     */
    private fun buildFilter(root: View) {
        fields.clear()
        for (f in rootItem.getItems()) {
            if (f.valueCodes.isNotEmpty()) fields.add(f)
        }
        val fieldSpinner = root.findViewById<Spinner>(ViewIds.filterField)
        val opSpinner = root.findViewById<Spinner>(ViewIds.filterOperator)
        val input = root.findViewById<AutoCompleteTextView>(ViewIds.filterValue)
        val paste = root.findViewById<ImageButton>(ViewIds.filterPaste)
        val ops = EntryAdapter(requireContext(), android.R.layout.simple_spinner_item)
        opSpinner.adapter = ops
        val suggestions = FilterableListAdapter(requireContext(), android.R.layout.simple_dropdown_item_1line)
        input.setAdapter(suggestions)
        paste.setOnClickListener { input.showDropDown() }
        operatorAdapter = EntryAdapter(requireContext(), android.R.layout.simple_spinner_item)
        for (f in fields) operatorAdapter!!.addItem(f.id.encoded, f.name)
        fieldSpinner.adapter = operatorAdapter
        fieldSpinner.onItemSelectedListener = FilterSelectListener(
            ops, Ref.BooleanRef(), input, this, suggestions, paste, false, filterItem, opSpinner)
        root.findViewById<Button>(ViewIds.filterButton).setOnClickListener {
            val field = fields.getOrNull(fieldSpinner.selectedItemPosition)
            val value = input.text.toString()
            filterItem.selection = Pair(opSpinner.selectedItemId.toInt(), value)
            val sync = this.loader ?: return@setOnClickListener
            // An unset value clears the filter; otherwise one filter message is sent, holding the
            // operator and the value under the field's id.
            if (field == null || value.isEmpty()) {
                routerFilter = ""
                sync.clearFilters()
            } else {
                routerFilter = field.name + " " + FormField.operatorValues[opSpinner.selectedItemId.toInt()] + " " + value
                val filter = Message()
                    .setField(NovaValue.U32_ATTR_22, opSpinner.selectedItemId.toInt())
                    .setField(app.codes.PropertyIds.COMPARE_VALUE, Message().setField(field.id, value))
                sync.setFilters(arrayOf(filter))
            }
            progressBar!!.visibility = View.VISIBLE
            sync.refresh()
        }
    }

    override fun onResume() {
        super.onResume()
        val connection = this.connection ?: return
        val sync = MessageSync(connection, rootItem)
        sync.setListener(ObjectListener())
        this.loader = sync
        sync.start()
    }

    override fun onPause() {
        loader?.stop()
        loader = null
        super.onPause()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Rebuilds the shown rows from messages: those matching filterText and the header's filter,
     * ordered by their order when the list is ordered, else by index, or by the value of the
     * table column chosen (sortField). The rows and the count are shown on the UI thread.
     */
    fun refreshFilteredMessages() {
        val map = messages
        val all = ArrayList<MessageItem>()
        for (i in 0 until map.size()) {
            all.add(map.getAt(i) ?: continue)
        }
        // The search text and the header's filter each keep the rows holding them.
        val texts = listOf(filterText.lowercase(), (adapter?.filter ?: "").lowercase())
        var shown = all.filter { item ->
            texts.all { text -> text.isEmpty() || item.name.lowercase().contains(text) ||
                item.messageSource.fields.valueIterator().asSequence().any { it.toString().lowercase().contains(text) } }
        }.sortedBy { if (rootItem.showsRowNumbers()) it.getOrder() else it.messageSource.index }
        // A table column tapped orders the rows by its field's value instead.
        val sort = sortBy
        if (sort != null) {
            val byValue = compareBy<MessageItem> { it.messageSource.findField(sort.id).value as? Comparable<*> }
            shown = shown.sortedWith(if (ascending) byValue else byValue.reversed())
        }
        val activity = norlarixActivity
        if (activity == null) {
            busy = false
            return
        }
        activity.runOnUiThread {
            adapter?.messages = map
            visibleMessages.clear()
            visibleMessages.addAll(shown)
            adapter?.notifyDataSetChanged()
            progressBar?.visibility = View.GONE
            if (shown.isEmpty()) {
                itemsFoundText?.visibility = View.VISIBLE
                itemsFoundText?.text = "No items found"
            } else {
                itemsFoundText?.visibility = View.GONE
            }
            // For 1 of 5 rows it reads "1 item out of 5"; for 3 of 3 it reads "3 items".
            var count = shown.size.toString() + " item"
            if (shown.size != 1) count += "s"
            if (shown.size != all.size) count += " out of " + all.size
            activity.toolbar?.subtitle = count
            if (tableHeader != null) bindTableHeader()
            busy = false
        }
    }

    /** The table's header: a cell per column, the sorted one with its direction. */
    private fun bindTableHeader() {
        val header = tableHeader ?: return
        val largeText = adapter?.largeText ?: false
        // The header keeps the room of what the rows show before their cells.
        header.setLeftAltButtonVisible(rootItem.hasNavFlag())
        header.setIconVisible(rootItem.hasNonEmptyInherit())
        header.setFlagsVisible(rootItem.hasAnyStatus() && adapter!!.showFlags)
        header.bindRowNumber(rootItem.showsRowNumbers() && !rootItem.isTextMode, visibleMessages.size, largeText)
        header.bindCells(rootItem, adapter!!.rowSizes, largeText)
    }

    /**
     * The add button, shown when the list's map or a map under it takes new objects (not
     * read-only, not "nonaddable") and the map holds more than one object. It opens the editor on
     * a new object, of the type the user picks when there are several.
     */
    private fun updateFab(root: View) {
        val creatable = ArrayList<ConfigGroup>()
        if (rootItem.isCollapsible) creatable.add(rootItem)
        for (map in rootItem.getChildren()) {
            if (map.isMap && map.isCollapsible) creatable.add(map)
        }
        val fab = root.findViewById<FloatingActionButton>(ViewIds.fab)
        fab.visibility = if (creatable.isNotEmpty() && !rootItem.isSingleton()) View.VISIBLE else View.GONE
        fab.setOnClickListener {
            if (creatable.size > 1) {
                AlertDialog.Builder(requireContext())
                    .setTitle(ResourceIds.selectType)
                    .setItems(creatable.map { it.getTitle() }.toTypedArray()) { _, i -> openNewItem(creatable[i]) }
                    .show()
            } else {
                openNewItem(creatable[0])
            }
        }
    }

    /** The editor on a new object of map, as the drawer's entry for a new object opens it. */
    private fun openNewItem(map: ConfigGroup) {
        val frag = ItemFragment()
        frag.setGli(ConfigSession.create(map).getResolver(null))
        frag.setItem(ConfigSession.buildDefaults(map))
        frag.attachSession(connection)
        addChildFragment(frag)
    }

    fun notifyChangedAt(position: Int) {
        adapter?.notifyItemChanged(position)
    }

    fun notifyRemovedAt(position: Int) {
        adapter?.notifyItemRemoved(position)
    }

    inner class ObjectListener : MessageSync.MessageListener {
        var lastUpdate: Long = 0

        override fun onSynced(stdObjs: LinkedList<Message>) {
            scope.launch {
                busy = true
                // The rebuilt map replaces the old one in one assignment. Previous orders are
                // looked up in a copy.
                val map = messages.clone() as MessageMap
                val tmpMap = MessageMap()
                stdObjs.forEach {
                    val item = MessageItem(it, rootItem)
                    val prevItem = map[it.index]
                    if (rootItem.showsRowNumbers()) {
                        // An item keeps its previous order when it had one, otherwise it gets its
                        // position in the new map. The third new item gets 2.
                        item.setOrder(
                            if (prevItem == null || prevItem.getOrder() == -1) tmpMap.size() else prevItem.getOrder())
                    }
                    tmpMap.add(item)
                }
                messages = tmpMap
                refreshFilteredMessages()
            }
        }

        override fun onAdded(stdObjs: LinkedList<Message>, addedObjs: LinkedList<Message>) {
            val map = messages.clone() as MessageMap
            addedObjs.forEach {
                val mi = MessageItem(it, rootItem)
                if (rootItem.showsRowNumbers()) {
                    mi.setOrder(map.size())
                }
                map.add(mi)
            }
            messages = map
            refreshFilteredMessages()
        }

        /** Update row currently visible */
        override fun onChanged(stdObjs: LinkedList<Message>, obj: Message) {
            val pos = visibleMessages.indexOfFirst { it.messageSource.index == obj.index }
            if (pos != -1) {
                val mi = visibleMessages[pos]
                obj.fields.valueIterator().forEach { mi.messageSource.addField(it) }
                messages.add(mi)
                visibleMessages[pos] = mi
                norlarixActivity?.runOnUiThread {
                    // Adapter positions are offset by one, so visible row pos is at pos + 1.
                    notifyChangedAt(pos + 1)
                }
            }
        }

        /** Rebuild the message list in the new order */
        override fun onMoved(stdObjs: LinkedList<Message>, from: Int, to: Int) {
            val tmpMap = MessageMap()
            stdObjs.forEach {
                val mi = MessageItem(it, rootItem)
                // Order is the item's position in stdObjs, from 0 to n-1, whether or not
                // rootItem.showsRowNumbers().
                mi.setOrder(tmpMap.size())
                tmpMap.add(mi)
            }
            messages = tmpMap
            refreshFilteredMessages()
        }

        override fun onBatch(bufferObjs: LinkedList<Message>, newObjs: Array<Message>) {
            scope.launch {
                // Batches are dropped while a full sync is being applied, so a sync's rebuilt map
                // isn't mixed with batch items.
                if (busy) {
                    return@launch
                }
                synchronized(this@ObjectListener) {
                    val map = messages.clone() as MessageMap
                    newObjs.forEach {
                        val item = MessageItem(it, rootItem)
                        if (rootItem.showsRowNumbers()) {
                            val prevItem = map[it.index]
                            item.setOrder(if (prevItem == null || prevItem.getOrder() == -1) map.size()
                            else prevItem.getOrder())
                        }
                        map.add(item)
                    }
                    messages = map
                    // refresh at most every 250 ms
                    val ts = System.currentTimeMillis()
                    // lastUpdate holds the earliest time of the next refresh. A batch at 1000 ms
                    // refreshes and sets 1250, so batches up to 1250 ms only update the map.
                    if (ts > lastUpdate) {
                        refreshFilteredMessages()
                        lastUpdate = ts + 250
                    }
                }
            }
        }

        override fun onRemoved(stdObjs: LinkedList<Message>, obj: Message) {
            messages.remove(obj.index)
            val pos = visibleMessages.indexOfFirst { it.messageSource.index == obj.index }
            if (pos != -1) {
                visibleMessages.removeAt(pos)
                norlarixActivity?.runOnUiThread {
                    // adapter positions are offset by one
                    notifyRemovedAt(pos + 1)
                    // Position 0 comes before the message rows, so it is refreshed separately
                    // after a removal.
                    notifyChangedAt(0)
                }
            }
            // The count follows the rows left.
            refreshFilteredMessages()
        }
    }

    /**
     * What the adapter reads as its searchInfo: the header's subtitle (the filter sent to the
     * router), the count of all objects and whether some are hidden, the field the rows are
     * sorted by, the rate fields' samples, and whether rows may be dragged (an ordered list that
     * is not read-only, while its rows stand all shown in the router's order). Its reset applies
     * the header's filter.
     */
    inner class ListState : TreeItem {
        private val samples = HashMap<Any?, Any?>()

        override fun getChildren(): HashMap<Any?, Any?> = samples
        override fun getKey(): String = routerFilter
        override fun getDisposable(): ColumnConfig = getListConfig()
        override fun getTitle(): String = ""
        override fun getItem(): FormField? = sortBy
        override fun getDepth(): Int = messages.size()
        override fun isVisible(): Boolean = visibleMessages.size < messages.size()
        override fun isEnabled(): Boolean =
            rootItem.showsRowNumbers() && !rootItem.isReadOnly() && sortBy == null && !isVisible()
        override fun reset() = refreshFilteredMessages()
    }

}

class FilterSelectListener(
    private val adapter: EntryAdapter,
    private val isDataChanged: Ref.BooleanRef,
    private val inputView: AutoCompleteTextView,
    private val fragment: MessageListFragment,
    private val arrayAdapter: FilterableListAdapter,
    private val paste: ImageButton,
    private val isMultiSelect: Boolean,
    private val filterItem: MessageListFragment.FilterItem,
    private val spinner: Spinner
) :
    AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        adapteradapter: AdapterView<*>?,
        view: View?,
        p2: Int,
        id: Long
    ) {
        adapter.clear()
        // When isDataChanged is set, the typed value is kept for this one selection. The flag is
        // cleared at the end.
        if(!isDataChanged.element) {
            inputView.setText("")
        }
        val fieldId = fragment.operatorAdapter?.getItemId(p2)?.toInt()
        // Throws NoSuchElementException if no field matches, which includes a null fieldId.
        fragment.fields.first { f ->
            f.id.encoded == fieldId
        }.let {
            var field = it
            with(arrayAdapter) {
                clear2()
                if (field.id.isBoolean || field.hasValueNode()) {
                    // menu should go into children and add value codes to operator
                    if (field.type2 == FieldType.OPT || field.type2 == FieldType.NOT) {
                        // For OPT and NOT, value codes are collected at each level, following the
                        // first child down to a leaf. That leaf's valueCodes fill the spinner
                        // below.
                        while (field.hasChildren()) {
                            if (field.hasValueNode()) {
                                field.valueNode?.getValueMapValue()?.valueIterator()?.forEach {
                                    add2(it)
                                }
                            }
                            field = field.children.first() as FormField
                        }
                    }
                    if (field.id.isBoolean) {
                        //Add boolean options if field id is bool type
                        add2("yes")
                        add2("no")
                    } else if (field.hasValueNode()) {
                        field.valueNode?.getValueMapValue()?.valueIterator()?.forEach {
                            add2(it)
                        }
                    }
                }
                if (isEmpty) {
                    paste.visibility = View.GONE
                    // With no suggestions, a threshold of 999 keeps the dropdown from opening.
                    // Otherwise it opens after one character.
                    inputView.threshold = 999
                } else {
                    paste.visibility = View.VISIBLE
                    inputView.threshold = 1
                }
            }

            // Spinner
            var selpos = 0
            var addpos = 0

             field.valueCodes.forEach { code ->
                adapter.addItem(code, FormField.operatorValues[code])
                // In single-select mode, the spinner starts on the previously selected code, or on
                // 0 if that code is missing.
                if (!isMultiSelect) {
                    val selectedfcode = filterItem.selection.first
                    if (selectedfcode != null && selectedfcode == code) {
                        selpos = addpos
                    }
                }
                addpos++
            }
            spinner.setSelection(selpos)
            adapter.notifyDataSetChanged()

            isDataChanged.element = false
        }
    }

    override fun onNothingSelected(p0: AdapterView<*>?) {
        adapter.clear()
        inputView.setText("")
    }
}
