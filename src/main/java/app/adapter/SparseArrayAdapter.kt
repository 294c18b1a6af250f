package app.adapter

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.annotation.LayoutRes

/**
 * Each position maps to the entry of data at that index, in SparseArray index order, read from
 * data on every call, so entries added or removed later show once the list is notified.
 */
class SparseArrayAdapter(
    private val context: Context,
    @param:LayoutRes private val resource: Int,
    private val data: SparseArray<String>
) : BaseAdapter() {

    @LayoutRes
    private var dropDownResource = resource

    override fun getItem(position: Int): String {
        return data.valueAt(position)
    }

    fun setDropDownResource(resourceId: Int) {
        dropDownResource = resourceId
    }

    override fun getCount(): Int {
        return data.size()
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A convertView is reused only if it is a TextView. The inflated layout root must be a
        // TextView, or the cast throws.
        var label = convertView as? TextView
        if (label == null) {
            val inflater = LayoutInflater.from(context)
            label = inflater.inflate(dropDownResource, parent, false) as TextView
        }
        label.text = getItem(position)
        return label
    }

    override fun getItemId(position: Int): Long {
        // The item id is the sparse key rather than the position.
        return data.keyAt(position).toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var label = convertView as? TextView
        if (label == null) {
            val inflater = LayoutInflater.from(context)
            label = inflater.inflate(resource, parent, false) as TextView
        }
        label.text = getItem(position)
        return label
    }
}
