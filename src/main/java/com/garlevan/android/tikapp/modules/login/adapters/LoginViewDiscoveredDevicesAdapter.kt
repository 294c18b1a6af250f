package com.garlevan.android.tikapp.modules.login.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.form.LoginView
import app.group.NeighborInfo
import app.resources.LayoutIds
import app.resources.ViewIds
import java.util.Locale

/**
 * Rows of the Discovered page: the routers the activity found by discovery or RoMON. Tapping a
 * row puts its address into the login form and shows that page.
 */
class LoginViewDiscoveredDevicesAdapter(val loginView: LoginView) :
    RecyclerView.Adapter<LoginViewDiscoveredDevicesAdapter.DeviceViewHolder>() {

    private var filter: String = ""
    private var refreshing = false

    /**
     * The rows as getItemCount last counted them: a copy, filtered on the row text, because the
     * discovery threads change the list.
     */
    private var devices: List<NeighborInfo> = emptyList()

    fun setFilter(filterText: String) {
        filter = filterText.trim().lowercase(Locale.ROOT)
    }

    /**
     * When a refresh ends, the rows are drawn again from the current list.
     */
    fun setRefreshing(enabled: Boolean) {
        if (refreshing && !enabled) {
            loginView.activity.runOnUiThread { notifyDataSetChanged() }
        }
        refreshing = enabled
    }

    override fun getItemCount(): Int {
        devices = ArrayList(loginView.activity.getDiscoveredRouterboards()).filter {
            filter.isEmpty() || it.toString().lowercase(Locale.ROOT).contains(filter)
        }
        return devices.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(LayoutIds.discoveredItem, parent, false)
        return DeviceViewHolder(view)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        holder.bind(devices[position])
    }

    inner class DeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private var routerboard: NeighborInfo? = null
        private val addressText: TextView = view.findViewById(ViewIds.address)
        private val identityText: TextView = view.findViewById(ViewIds.identity)
        private val boardText: TextView = view.findViewById(ViewIds.note)

        init {
            view.setOnClickListener { onDeviceClick() }
        }

        fun bind(nb: NeighborInfo) {
            routerboard = nb
            addressText.text = nb.displayName
            identityText.text = nb.identity
            boardText.text = if (nb.version.isEmpty()) nb.boardName else nb.boardName + " " + nb.version
        }

        private fun onDeviceClick() {
            val nb = routerboard ?: return
            loginView.activity.loginDetails.connectToEditText.setText(nb.displayName)
            loginView.activity.view_pager.currentItem = 0
        }
    }
}
