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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.core.util.valueIterator
import app.adapter.EntryAdapter
import app.adapter.FilterableListAdapter
import app.codes.NovaValue
import app.columns.ColumnConfig
import app.config.ConfigParser.FieldType
import app.fragment.NorlarixFragment
import app.interfaces.InterfaceListAdapter
import app.menu.ConfigGroup
import app.menu.FormField
import app.menu.message.Message
import R.MessageItem
import R.MessageMap
import app.resources.LayoutIds
import app.resources.ViewIds
import app.sync.MessageSync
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
    override val menuResId: Int get() = pageIndex

    override fun onAttached() {
        loader?.stop()
    }

    /** Asks the router for the whole list again. */
    override fun refresh() {
        loader?.refresh()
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
        recyclerView.adapter = adapter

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
                sync.clearFilters()
            } else {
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
     * Rebuilds the shown rows from messages: those matching filterText, ordered by their order
     * when the list is ordered, else by index. The rows and the count are shown on the UI thread.
     */
    fun refreshFilteredMessages() {
        val all = ArrayList<MessageItem>()
        for (i in 0 until messages.size()) {
            all.add(messages.getAt(i) ?: continue)
        }
        val text = filterText.lowercase()
        val shown = all.filter { item ->
            text.isEmpty() || item.name.lowercase().contains(text) ||
                item.messageSource.fields.valueIterator().asSequence().any { it.toString().lowercase().contains(text) }
        }.sortedBy { if (rootItem.showsRowNumbers()) it.getOrder() else it.messageSource.index }
        val activity = norlarixActivity
        if (activity == null) {
            busy = false
            return
        }
        activity.runOnUiThread {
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
            busy = false
        }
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
                    mi.setOrder(messages.size())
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
                newObjs.forEach {
                    val item = MessageItem(it, rootItem)
                    if (rootItem.showsRowNumbers()) {
                        val prevItem = messages[it.index]
                        item.setOrder(if (prevItem == null || prevItem.getOrder() == -1) messages.size()
                        else prevItem.getOrder())
                    }
                    messages.add(item)
                }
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
        }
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
