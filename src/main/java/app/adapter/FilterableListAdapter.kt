/*
 * Shows a list of strings as TextView rows and filters them by a case-insensitive substring. All
 * items are kept in allListObjects, and the rows on screen come only from listObjects. The filter
 * fills filteredListObjects from allListObjects and hands a copy to publishResults. publishResults
 * then replaces listObjects and notifies the list. Both the list rows and the drop-down rows are
 * built by createViewFromResource, each from its own layout resource.
 */
package app.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.annotation.LayoutRes
import java.util.Locale

class FilterableListAdapter constructor(
    context: Context, resource: Int, objects: Collection<String> = ArrayList<String>()) : BaseAdapter(), Filterable {

    /**
     * Items currently shown: getCount, getItem and both view methods read only this list, and
     * publishResults replaces its contents.
     */
    private val listObjects: ArrayList<String>

    /**
     * Contains all of the items in this adapter,
     * with which we can reset the filter
     */
    private val allListObjects: ArrayList<String>

    /**
     * Holds the filtered items, can be modified by filters
     */
    private val filteredListObjects: ArrayList<String>
    private val inflater: LayoutInflater
    @LayoutRes
    private val resource: Int

    @LayoutRes
    private var dropDownResource: Int
    private val notifyOnChange = true
    private var textColor = 0
    private var filter: ListFilter? = null

    init {
        // Each of the three lists gets its own ArrayList copy of objects, so clearing or filtering
        // one leaves the others and the caller's collection unchanged.
        listObjects = ArrayList(objects)
        allListObjects = ArrayList(objects)
        filteredListObjects = ArrayList(objects)
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        this.resource = resource
        dropDownResource = resource
    }

    /**
     * Appends to the shown and the full lists, so the item appears now and also survives later
     * filter passes; no notifyDataSetChanged is called here.
     */
    fun add2(name: String) {
        listObjects.add(name)
        allListObjects.add(name)
    }

    fun clear2() {
        listObjects.clear()
        allListObjects.clear()
        filteredListObjects.clear()
    }

    /**
     * A value of 0 leaves the layout's own text color in place, as checked when each row is built.
     */
    fun setTextColor(clr: Int) {
        textColor = clr
    }

    override fun getCount(): Int {
        return listObjects.size
    }

    override fun getItem(position: Int): String {
        // Out-of-range positions such as -1 or getCount() give an empty string instead of
        // throwing.
        return if (position >= 0 && position <= listObjects.lastIndex) listObjects[position] else ""
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Reuses convertView when one is passed. The layout's root must itself be a TextView,
     * otherwise an IllegalStateException is thrown. The row's click listener is cleared and it is
     * made non-clickable, so the row view does not take taps itself.
     */
    private fun createViewFromResource(position: Int, convertView: View?, parent: ViewGroup, resource: Int): View {
        var view: View
        var text: TextView
        if (convertView == null) {
            view = inflater.inflate(resource, parent, false)
        } else {
            view = convertView
        }
        try {
            text = view as TextView
        } catch (e: ClassCastException) {
            Log.e("Cadp", "Layout XML file is not a text field")
            throw IllegalStateException("Layout XML file is not a text field", e)
        }
        if (textColor != 0) text.setTextColor(textColor)
        text.text = getItem(position)
        view.setOnClickListener(null)
        view.isClickable = false
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createViewFromResource(position, convertView, parent, dropDownResource)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createViewFromResource(position, convertView, parent, resource)
    }

    override fun getFilter(): Filter {
        // Created on first request and then cached, so every caller shares one filter per adapter.
        return filter ?: ListFilter().also { filter = it }
    }

    private inner class ListFilter : Filter() {
        /**
         * The match is a case-insensitive substring match, not a prefix match. An empty constraint
         * matches every item. The results hold a copy of filteredListObjects, and publishResults
         * copies it.
         */
        override fun performFiltering(prefix: CharSequence?): FilterResults {
            val results = FilterResults()
            if (allListObjects != null) {
                filteredListObjects.clear()
                allListObjects.forEach {
                    if (it.lowercase(Locale.ROOT).contains((prefix ?: "").toString().lowercase(Locale.ROOT))) {
                        filteredListObjects.add(it)
                    }
                }
                // Example: the constraint "Ab" keeps "cab" and "ABC" but drops "acb", and a null
                // constraint acts like "".
                val snapshot = ArrayList(filteredListObjects)
                results.values = snapshot
                results.count = snapshot.size
            }
            return results
        }

        override fun publishResults(constraint: CharSequence?, filterResults: FilterResults?) {
            listObjects.clear()

            val results = filterResults?.values
            // Results with no values restore the full list. Otherwise only String elements of the
            // list are copied into the shown list.
            if (results == null) {
                if(allListObjects != null)
                    listObjects.addAll(allListObjects)
            } else {
                val resultsList = results as? ArrayList<*>
                if (resultsList != null) {
                    resultsList.forEach {
                        if(it is String)
                            listObjects.add( it)
                    }
                }
            }
            notifyDataSetChanged()
        }
    }
}
