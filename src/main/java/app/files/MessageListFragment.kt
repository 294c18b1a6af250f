package app.files

import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.Spinner
import androidx.core.util.valueIterator
import app.adapter.EntryAdapter
import app.adapter.FilterableListAdapter
import app.fields.FieldTypes.FieldType
import app.menu.FormField
import app.menu.message.Message
import R.MessageItem
import R.MessageMap
import app.sync.MessageSync
import kotlinx.coroutines.launch
import java.util.LinkedList
import kotlin.jvm.internal.Ref

class MessageListFragment {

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
                    if (rootItem.hasY()) {
                        // An item keeps its previous order when it had one, otherwise it gets its
                        // position in the new map. The third new item gets 2.
                        item.order =
                            if (prevItem == null || prevItem.order == -1) tmpMap.size else prevItem.order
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
                if (rootItem.hasY()) {
                    mi.order = messages.size
                }
                map.add(mi)
            }
            messages = map
            refreshFilteredMessages()
        }

        /** Update row currently visible */
        override fun onChanged(stdObjs: LinkedList<Message>, obj: Message) {
            val pos = visibleMessages.indexOfFirst { it.message.index == obj.index }
            if (pos != -1) {
                val mi = visibleMessages[pos]
                obj.fields.valueIterator().forEach { mi.message.addField(it) }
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
                // rootItem.hasY().
                mi.order = tmpMap.size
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
                    if (rootItem.hasY()) {
                        val prevItem = messages[it.index]
                        item.order = if (prevItem == null || prevItem.order == -1) messages.size
                        else prevItem.order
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
            val pos = visibleMessages.indexOfFirst { it.message.index == obj.index }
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
            f.id.number == fieldId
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
                                field.valueNode?.valueMap?.valueIterator()?.forEach {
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
                        field.valueNode?.valueMap?.valueIterator()?.forEach {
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
