package app.status

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.menu.filter.Router
import app.resources.LayoutIds
import app.resources.ViewIds
import app.status2.StatusItem

/**
 * The rows of the status page: each row's name, its value as the value list shows it, and its note
 * when it has one. A separator row shows its name only. Row ids are the Status keys.
 */
class StatusAdapter(router: Router, private val rows: List<StatusItem>) :
    RecyclerView.Adapter<StatusAdapter.RowHolder>() {

    class RowHolder(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(ViewIds.title)
        val value: TextView = v.findViewById(ViewIds.secondary)
        val note: TextView = v.findViewById(ViewIds.comment)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        return RowHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.statusRow, parent, false))
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val row = rows[position]
        holder.name.text = row.name
        holder.value.text = if (row.separator) "" else row.value.displayText
        holder.value.visibility = if (row.separator) View.GONE else View.VISIBLE
        holder.note.text = row.note
        holder.note.visibility = if (row.note.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    override fun getItemId(position: Int): Long {
        return rows[position].id.toLong()
    }
}
