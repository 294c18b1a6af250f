/*
 * Shows device messages filtered by a numeric code in a RecyclerView, with a title giving how many
 * matched. updateDevices refills the shared ConnectionAdapter, then posts the title and refresh to
 * the UI thread. onCreateView attaches that adapter and hands it the listener.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.codes.CodeTableB
import app.codes.CodeTableC
import app.menu.message.Message
import app.queue.RouterConnection
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.ViewIds
import app.ui.list.ConnectionAdapter
import com.garlevan.android.tikapp.views.LinearLayoutManagerWrapper

class DeviceListFragment : Fragment() {

  private val adapter = ConnectionAdapter()
  private lateinit var recyclerView: RecyclerView
  private lateinit var titleText: TextView
  /**
   * Read only in onCreateView, so setListener must come before the view is created for the adapter
   * to get it.
   */
  private var listener: RouterConnection? = null
  private var selectable = false

  fun setListener(listener: RouterConnection?) {
    this.listener = listener
  }

  fun setSelectable(selectable: Boolean) {
    this.selectable = selectable
  }

  /**
   * Keeps a device only when its code equals province. Which code is read depends on selectable,
   * and a missing code reads as -1. A null province keeps nothing, so the title shows 0.
   */
  fun updateDevices(devices: List<Message>, province: Int?) {
    adapter.items.clear()
    var itemCount = 0
    adapter.useV6 = selectable
    for (device in devices) {
      val count =
        device.getIntOrDefault(
          if (selectable) CodeTableB.code09 else CodeTableC.code31,
          -1
        )
      if (province != null && count == province) {
        itemCount++
        adapter.items.add(device)
      }
    }
    val time = System.currentTimeMillis()
    // timeScale becomes the milliseconds since the previous update, and timeBase is then reset to
    // now.
    adapter.timeScale = time - adapter.timeBase
    adapter.timeBase = time

    // The posted block uses titleText, which is lateinit and set only in onCreateView.
    activity?.runOnUiThread {
      titleText.text = resources.getString(ResourceIds.deviceCountTitle, itemCount)
      adapter.notifyDataSetChanged()
    }
  }

  override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(LayoutIds.deviceListFragment, parent, false)

    recyclerView = view.findViewById(ViewIds.recyclerView)
    titleText = view.findViewById(ViewIds.titleText)

    recyclerView.setHasFixedSize(true)
    val layoutManager = LinearLayoutManagerWrapper(activity, LinearLayoutManager.VERTICAL, false)
    recyclerView.layoutManager = layoutManager
    recyclerView.visibility = View.VISIBLE

    adapter.setApi(listener)
    recyclerView.adapter = adapter

    return view
  }
}
