/*
 * Shows a list of Message items in a RecyclerView through a TrafficAdapter, with a title that
 * gives the item count. showDevices replaces the adapter's items and updates its timing fields,
 * then refreshes the title and the list on the UI thread. setConnection must come before
 * onCreateView, because that is where the connection is passed to the adapter.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.menu.message.Message
import app.queue.RouterConnection
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.ViewIds
import app.ui.list.TrafficAdapter
import com.garlevan.android.tikapp.views.LinearLayoutManagerWrapper

class DeviceListFragment2 : Fragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var titleText: TextView

    private val adapter = TrafficAdapter()

    private var connection: RouterConnection? = null

    fun setConnection(conn: RouterConnection?) {
        this.connection = conn
    }

    fun showDevices(devices: List<Message>) {
        // The items are replaced at once on the calling thread, but the adapter is only notified
        // later on the UI thread.
        adapter.items.clear()
        adapter.items.addAll(devices)

        // interval since the previous update, then the new reference time
        val now = System.currentTimeMillis()
        // For example, calls at 1000 ms and 3500 ms give a timeScale of 2500.
        adapter.timeScale = now - adapter.timeBase
        adapter.timeBase = now

        // When the fragment is detached, activity is null and the refresh is skipped, although the
        // items have already changed.
        activity?.runOnUiThread {
             updateTitle(devices)
        }
    }

    /**
     * Must run only after onCreateView, because titleText is lateinit.
     */
    private fun updateTitle(devices: List<Message>) {
        titleText.setText(getResources().getString(ResourceIds.deviceCountTitle, devices.size))
        adapter.notifyDataSetChanged()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(LayoutIds.deviceListFragment, container, false)
        recyclerView = view.findViewById<RecyclerView>(ViewIds.recyclerView)
        titleText = view.findViewById<TextView>(ViewIds.titleText)
        // Orientation 1 is vertical, not reversed.
        val layoutManager = LinearLayoutManagerWrapper(activity, 1, false)
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(layoutManager)
        // 0 is View.VISIBLE.
        recyclerView.setVisibility(0)

        adapter.setApi(connection)

        recyclerView.setAdapter(adapter)
        return view
    }
}
