/*
 * Shows a wireless setup screen with a settings pane and a clients pane, either as ViewPager tabs
 * or side by side, both held by a TabsPagerAdapterLegacy. Callers set the config, connection and
 * fiveGhz flag before the view exists, and onViewCreated reads them to pick the channel path, wire
 * the buttons and start the pollers that fill the panes. The pollers are stopped in onPause and
 * started again in onResume. Saving goes through applyChanges, which checks the entered SSID and
 * passphrase, sends one config message or a profile plus config pair, adds the network to the
 * device's WifiManager and pops the back stack.
 */
package app.ui

import android.app.AlertDialog
import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.util.valueIterator
import androidx.viewpager.widget.ViewPager
import app.codes.NovaValue
import app.files.ItemFragment
import app.files.MessageListFragment
import app.fragment.BaseFragment
import app.menu.ConfigGroup
import app.menu.message.Message
import app.menu.message.PendingRequest
import app.queue.RouterConnection
import R.ConfigSession
import app.ui.list.TabsPagerAdapterLegacy
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.garlevan.android.tikapp.activities.NorlarixActivity
import java.util.LinkedList

class WlanSetupFragment : BaseFragment() {
    private lateinit var adapter: TabsPagerAdapterLegacy
    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout
    private lateinit var toolbarTitle: TextView
    private lateinit var toolbarSubtitle: TextView
    private lateinit var fab: FloatingActionButton
    private lateinit var miniFab: FloatingActionButton
    private lateinit var leftButton: Button
    private lateinit var toolsButton: ImageButton
    /**
     * Entry being edited: applyChanges copies its fields into the outgoing config message, and its
     * index is passed to the clients pane on each station sync.
     */
    private var config: Message? = null
    /**
     * Latest apStatusPoller response; its index decides whether applyChanges updates an existing
     * profile or creates a new one (index -1).
     */
    private var sourceConfig: Message? = null
    private var connection: RouterConnection? = null
    /**
     * Chooses the (138, 4) path over (88, 1), skips the AP status poller, hides credentials, makes
     * clients selectable and limits applyChanges to the config message.
     */
    private var fiveGhz = false
    private var apStatusPoller: app.sync.ItemPoller? = null
    private var stationPoller: app.sync.MessageSync? = null
    /**
     * Default station-list path, replaced in onViewCreated either by the looked-up group or by a
     * fresh (138, 4) group.
     */
    private var channelConfig: ConfigGroup = ConfigGroup().setPath(88, 1).setIndex(1000)
    private lateinit var fragmentLayoutA: LinearLayout
    private lateinit var fragmentLayoutB: LinearLayout
    /**
     * Read from the dual_pane resource; when true the two panes go into fragmentLayoutA and
     * fragmentLayoutB instead of the pager.
     */
    private var useSinglePane = false

    fun getConfig(): Message? {
        return config
    }

    fun setConfig(config: Message?) {
        this.config = config
    }

    fun setConnection(connection: RouterConnection?) {
        this.connection = connection
    }

    fun setFiveGhz(fiveGhz: Boolean) {
        this.fiveGhz = fiveGhz
    }

    fun setSourceConfig(sourceConfig: Message?) {
        this.sourceConfig = sourceConfig
    }

    /**
     * Replaces content_frame with a list rooted at channelConfig and adds it to the back stack
     * under "item", so Back returns to this screen.
     */
    private fun openToolsFragment() {
        val fragment = MessageListFragment()
        fragment.rootItem = channelConfig
        fragment.connection = connection
        val transaction = fragmentManager?.beginTransaction()
        transaction?.setCustomAnimations(app.resources.AnimIds.enter, app.resources.AnimIds.exit, app.resources.AnimIds.popEnter, app.resources.AnimIds.popExit)
        transaction?.replace(app.resources.R.id.content_frame, fragment)
        transaction?.addToBackStack("item")
        transaction?.commit()
    }

    /**
     * Does nothing when findAvailableItem finds no entry; otherwise it merges this.config with the
     * found entry into a session and asks the host activity to show it, but only if that activity
     * is a NorlarixActivity.
     */
    private fun openDetailFragment() {
        val config = connection?.serviceManager?.findAvailableItem(true, 20, 0)
        if (config != null) {
            val session = ConfigSession.fromResolved(this.config, config, true)
            val fragment = ItemFragment()
            fragment.setGli(session.getResolver(null))
            fragment.setItem(session)
            fragment.attachSession(connection)
            (activity as? NorlarixActivity)?.showFragment(fragment, true)
        }
    }

    /**
     * Handles Back: when editing is allowed (isFlag7) and the settings pane has loaded, the user
     * picks between saving and leaving; otherwise the screen just closes.
     */
    override fun refresh() {
        if (connection?.serviceManager?.isFlag7 == true && adapter!!.isSettingsLoaded()) {
            // Save runs applyChanges, which pops the back stack itself, while Cancel pops without
            // sending anything.
            AlertDialog.Builder(getContext())
                .setTitle(app.resources.R.string.wlan_apply_changes)
                .setPositiveButton(app.resources.R.string.wlan_save) { dialog, id ->
                    applyChanges()
                }
                .setNegativeButton(app.resources.R.string.cancel) { dialog, id -> fragmentManager?.popBackStack() }
                .show()
        } else {
            fragmentManager?.popBackStack()
        }
    }

    fun addWifiNetwork(ssid: String, pass: String, enable: Boolean) {
        val wifiConfig = WifiConfiguration()
        // WifiConfiguration takes ASCII SSIDs and keys wrapped in double quotes, so an SSID of
        // home becomes "home" with the quotes included.
        wifiConfig.SSID = String.format("\"%s\"", ssid)
        // An empty passphrase is an open network, which takes no pre-shared key.
        if (pass.isEmpty()) wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE) else wifiConfig.preSharedKey = String.format("\"%s\"", pass)
        // If the system service is missing, nothing is added and no error is raised.
        val wifiMgr = (activity?.applicationContext?.getSystemService(Context.WIFI_SERVICE)) as WifiManager?
        if (wifiMgr != null) {
            val netId = wifiMgr.addNetwork(wifiConfig)
            // addNetwork returns -1 on failure, so only a real id is enabled; passing false leaves
            // other saved networks enabled.
            if (netId != -1 && enable) {
                wifiMgr.enableNetwork(netId, false)
            }
        }
    }

    /**
     * Binds views only; listeners, the adapter and the pollers are set up in onViewCreated once
     * the view exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(app.resources.R.layout.fragment_wlan, container, false)
        tabLayout = view.findViewById(app.resources.R.id.tab_layout)
        viewPager = view.findViewById(app.resources.R.id.pager)
        toolbarTitle = view.findViewById(app.resources.R.id.toolbarTitle)
        toolbarSubtitle = view.findViewById(app.resources.R.id.toolbarSubtitle)
        fab = view.findViewById(app.resources.R.id.fab)
        miniFab = view.findViewById(app.resources.R.id.miniFab)
        leftButton = view.findViewById(app.resources.R.id.leftButton)
        toolsButton = view.findViewById(app.resources.R.id.toolsButton)
        fragmentLayoutA = view.findViewById(app.resources.R.id.fragmentLayoutA)
        fragmentLayoutB = view.findViewById(app.resources.R.id.fragmentLayoutB)
        useSinglePane = resources.getBoolean(app.resources.R.bool.dual_pane)
        return view
    }

    /**
     * Pollers stay null when onViewCreated returned early without a connection, and the AP status
     * poller also stays null in 5 GHz mode, hence the checks.
     */
    override fun onPause() {
        super.onPause()
        if (apStatusPoller != null) {
            apStatusPoller!!.stop()
        }
        if (stationPoller != null) {
            stationPoller!!.stop()
        }
    }

    override fun onResume() {
        super.onResume()
        if (apStatusPoller != null) {
            apStatusPoller!!.start()
        }
        if (stationPoller != null) {
            stationPoller!!.start()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        toolbarSubtitle.visibility = View.GONE
        // Without isFlag7 applyChanges would only close the screen, so the save button is hidden.
        if (connection?.serviceManager?.isFlag7 != true) {
            fab.hide()
        }
        val pathBytes = if (fiveGhz) intArrayOf(138, 4) else intArrayOf(88, 1)
        val channelConfigRef = connection?.serviceManager?.findAvailableItemArray(true, pathBytes)
        // With no group at the chosen path, the clients shortcut is hidden so openToolsFragment
        // can't be reached.
        if (channelConfigRef == null) {
            channelConfig = ConfigGroup().setPath(138, 4).setIndex(1000)
            miniFab.hide()
        } else {
            channelConfig = channelConfigRef
            miniFab.setOnClickListener {
                AlertDialog.Builder(getContext())
                    .setTitle(getString(app.resources.R.string.wlan_open_clients) + "?")
                    .setPositiveButton(app.resources.R.string.wlan_save) { dialog, id -> openToolsFragment() }
                    .setNegativeButton(app.resources.R.string.cancel, null)
                    .show()
            }
        }
        fab.setOnClickListener { applyChanges() }
        val manager = childFragmentManager
        adapter = TabsPagerAdapterLegacy(manager)
        // In single-pane use the pager owns the two child fragments; in the other branch they are
        // added straight into the two layouts.
        if (!useSinglePane) {
            viewPager.adapter = adapter
            tabLayout.setupWithViewPager(viewPager)
            adapter.notifyDataSetChanged()
        } else {
            viewPager.visibility = View.GONE
            tabLayout.visibility = View.GONE
            fragmentLayoutA.visibility = View.VISIBLE
            fragmentLayoutB.visibility = View.VISIBLE
            childFragmentManager.beginTransaction().add(app.resources.R.id.fragmentLayoutA, adapter.settings).add(app.resources.R.id.fragmentLayoutB, adapter.clients).commit()
        }
        // These run before the connection check, so the panes get their listener and mode flags
        // even when the connection is null.
        adapter.settings.setListener(connection)
        adapter.clients.setListener(connection)
        adapter.settings.setHideCredentials(fiveGhz)
        adapter.clients.setSelectable(fiveGhz)
        leftButton.setOnClickListener { refresh() }
        if (connection?.serviceManager?.enabled == true) {
            toolsButton.visibility = View.VISIBLE
            toolsButton.setOnClickListener { openDetailFragment() }
        }
        // With no connection, no poller starts and the panes stay empty.
        if (connection == null) {
            Log.e("wlan", "no connection")
            return
        }
        if (connection?.serviceManager?.isFlag7 == true) {
            adapter.settings.unlockFields()
        }
        if (connection?.serviceManager?.isFlag14 == true) {
            adapter.settings.disablePasswordToggle()
        }
        // In 5 GHz mode the settings pane is filled once from config; otherwise each AP status
        // response fills it.
        if (fiveGhz) {
            adapter.settings.applySettings(config)
        } else {
            apStatusPoller = app.sync.ItemPoller(connection!!)
            apStatusPoller?.fieldIds = intArrayOf(88, 14)
            apStatusPoller?.requestType = 0xfe0002
            // Priority comes from config's code10 field, or -1 when config is null or lacks that
            // field.
            apStatusPoller?.priority = if (config != null) config!!.getIntOrDefault(app.codes.CodeTableC.code10, -1) else -1
            apStatusPoller?.pollInterval = 0
            apStatusPoller?.buildRequest()
            apStatusPoller?.listener = object : app.sync.ItemPoller.ItemListener {
                override fun onMessage(stdMessage: Message) {}
                // Stores the update as sourceConfig before any UI work, so a later save targets
                // this profile's index; UI changes are posted with runOnUiThread and skipped if
                // the fragment has no activity.
                override fun onResponse(update: Message) {
                    setSourceConfig(update)
                    val psk = update.getIntOrDefault(app.codes.CodeTableC.code26, 0)
                    val passtext = update.getStringOrDefault(app.codes.CodeTableC.code12, "")
                    val passreal = update.getStringOrDefault(app.codes.CodeTableC.code13, "")
                    if (activity != null) {
                        activity!!.runOnUiThread {
                            // A code26 of 0 means no key, so the passphrase field is left
                            // untouched; otherwise code12 is shown, or code13 when code12 is
                            // empty, e.g. code12 "" and code13 "abcdefgh" shows abcdefgh.
                            val hasPsk = psk != 0
                            if (hasPsk) {
                                var password = passtext
                                if (password!!.isEmpty()) {
                                    // fall back to the other key when this one is empty
                                    password = passreal
                                    adapter.settings.setPassphrase(password, true)
                                } else {
                                    adapter.settings.setPassphrase(passtext, true)
                                }
                            }
                            // Runs on every response, after any passphrase update.
                            adapter.settings.applySettings(getConfig())
                        }
                    }
                }

                override fun onStop() {}
            }
            apStatusPoller?.start()
        }
        // Watches channelConfig; only onSynced acts, handing the whole list and the config index
        // to the clients pane.
        stationPoller = app.sync.MessageSync(connection!!, channelConfig, 7)
        stationPoller?.setListener(object : app.sync.MessageSync.MessageListener {
            override fun onMoved(listRef: LinkedList<Message>, id: Int, newIndex: Int) {}
            override fun onAdded(listRef: LinkedList<Message>, added: LinkedList<Message>) {}
            override fun onRemoved(listRef: LinkedList<Message>, removed: Message) {}
            override fun onSynced(stdObjs: LinkedList<Message>) {
                adapter!!.clients.updateDevices(stdObjs, getConfig()?.index)
            }

            override fun onChanged(listRef: LinkedList<Message>, updated: Message) {}
            override fun onBatch(bufferObjs: LinkedList<Message>, newObjs: Array<Message>) {}
        })
        stationPoller?.start()
    }

    fun applyChanges() {
        // Without edit rights, saving just closes the screen.
        if (connection?.serviceManager?.isFlag7 != true) {
            fragmentManager?.popBackStack()
            return
        }
        // Old errors are cleared first so a corrected field doesn't keep its message.
        adapter.settings.setSsidError("")
        adapter.settings.setPassphraseError("")
        val passphrase = adapter.settings.getPassphraseText()?.text?.toString() ?: ""
        val security = adapter.settings.getSelectedSecurity()
        val frequency = adapter.settings.getSelectedFrequency()
        val ssid = adapter.settings.getSsidText()?.text?.toString() ?: ""
        var hasError = false
        // The SSID is required only when the selected security is 1.
        if (ssid!!.isEmpty() && security == 1) {
            adapter.settings.setSsidError(getString(app.resources.R.string.wlan_error_ap_ssid_missing))
            hasError = true
        }
        // && binds tighter than ||, so an empty passphrase passes and otherwise 8 to 64 characters
        // are needed: 0 passes, 5 fails, 64 passes, 65 fails.
        if (passphrase.length > 0 && passphrase.length < 8 || passphrase.length > 64) {
            adapter.settings.setPassphraseError(getString(app.resources.R.string.wlan_error_ap_password_invalid))
            hasError = true
        }
        // Both errors can show at once, and nothing is sent or added to the device.
        if (hasError) {
            return
        }
        if (fiveGhz) {
            // send config only
            val config_msg = Message(true, 0xfe0003, intArrayOf(20, 0))
            // keep all field values along with their types
            val fields = config?.getFields()
            if (fields != null) {
                for (f in fields.valueIterator()) {
                    config_msg!!.addField(f)
                }
            }
            // modify as necessary
            config_msg!!.setField(app.codes.CodeTableB.SSID, ssid)
            config_msg.setField(app.codes.CodeTableB.PASSPHRASE, passphrase)
            connection?.sendWithCallback(config_msg) { }
        } else {
            // send profile and config
            val profile = Message(true, 0xfe0003, intArrayOf(88, 14))
            // Takes the index from the last status response; with no response the index is -1, so
            // the type changes and a name is set, e.g. a null config gives "wlan-profile".
            profile!!.setIndex(if (sourceConfig != null) sourceConfig!!.index else -1)
            if (profile!!.getIndex() == -1) {
                profile.setType(0xfe0005)
                profile.setField(app.codes.CodeTableC.code11, (config?.getStringOrDefault(NovaValue.StringValue(65542), "wlan") ?: "wlan") + "-profile")
            }
            // The empty case sets code26 to 0 and blanks both key fields, which matches onResponse
            // treating a code26 of 0 as no key.
            if (passphrase!!.length > 0) {
                // enable security if passphrase is available
                profile.setField(app.codes.CodeTableC.code26, 3)
                profile.setField(app.codes.CodeTableC.code29, 3)
                profile.setField(app.codes.CodeTableC.code28, 8)
                profile.setField(app.codes.CodeTableC.code27, 8)
                profile.setField(app.codes.CodeTableC.code12, passphrase)
                profile.setField(app.codes.CodeTableC.code13, passphrase)
            } else {
                profile.setField(app.codes.CodeTableC.code26, 0)
                profile.setField(app.codes.CodeTableC.code12, "")
                profile.setField(app.codes.CodeTableC.code13, "")
            }
            profile.setField(app.codes.CodeTableC.code07, ssid)
            var config_msg: Message? = null
            config_msg = Message(true, 0xfe0003, intArrayOf(20, 0))
            // keep all field values along with their types
            val fields = config?.getFields()
            if (fields != null) {
                for (f in fields.valueIterator()) {
                    config_msg!!.addField(f)
                }
            }
            // A value of -1 leaves the code06 copied from config as it was.
            if (security != -1) {
                // security changed?
                config_msg!!.setField(app.codes.CodeTableC.code06, security)
            }
            // 0 swaps code08 for a code09 of 0, any other value except -1 swaps code09 for code08,
            // and -1 leaves both as copied.
            if (frequency == 0) {
                config_msg!!.removeField(app.codes.CodeTableC.code08)
                config_msg.setField(app.codes.CodeTableC.code09, 0)
            } else if (frequency != -1) {
                // frequency changed?
                config_msg!!.removeField(app.codes.CodeTableC.code09)
                config_msg.setField(app.codes.CodeTableC.code08, frequency)
            }
            config_msg!!.setField(app.codes.CodeTableC.code07, ssid)
            // The profile is queued before the config in a single sendMultiple call.
            val items = ArrayList<PendingRequest>()
            items.add(PendingRequest(profile))
            items.add(PendingRequest(config_msg))
            connection?.sendMultiple(items)
        }
        // Runs after either branch is sent, so the device stores the new SSID and passphrase, then
        // the screen closes.
        addWifiNetwork(ssid, passphrase, true)
        fragmentManager?.popBackStack()
    }
}
