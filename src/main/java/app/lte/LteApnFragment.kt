/*
 * Shows and edits a router's LTE settings through the router connection, while APN and signal data
 * are refreshed in the background. onCreateView binds the views and fills modesById, either from
 * the router's "LTE Network Modes" group or from three built-in entries. onViewCreated builds the
 * pager adapter and starts a MessageSync that keeps apnsById filled. It also starts an ItemPoller
 * whose replies feed the PIN, APN and mode into the adapter and update the status views. saveApn
 * either reuses an APN whose name matches or creates a new "apnN" entry, then sends the LTE update
 * and pops the back stack. setConnection must be called before the view is created, because both
 * view callbacks read the connection's service manager.
 */
package app.lte

import android.app.AlertDialog
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.util.valueIterator
import androidx.viewpager.widget.ViewPager

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.garlevan.android.tikapp.activities.NorlarixActivity

import app.apn.ApnPagerAdapter
import app.codes.EventCodes
import app.codes.NovaLte
import app.codes.NovaValue
import app.files.ItemFragment
import app.fragment.BaseFragment
import app.menu.ConfigGroup
import app.menu.FormField
import app.menu.message.Message
import app.menu.message.MsgField
import app.queue.FirmwareVersion
import app.queue.RouterConnection
import app.resources.BoolIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.ViewIds
import R.ConfigSession
import app.sync.ItemPoller
import app.sync.MessageSync

import java.util.LinkedList

class LteApnFragment : BaseFragment() {
    //fields
    private lateinit var adapter: ApnPagerAdapter
    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout
    private lateinit var toolbarTitle: TextView
    private lateinit var toolbarSubtitle: TextView
    private lateinit var leftButton: Button
    private lateinit var toolsButton: ImageButton
    private lateinit var fragmentLayoutA: LinearLayout
    private lateinit var fragmentLayoutB: LinearLayout
    private lateinit var fab: FloatingActionButton
    /**
     * Stays null when onViewCreated returns early for lack of a connection; onPause and onResume
     * use safe calls, so a null task is simply skipped.
     */
    private var syncTask: MessageSync? = null
    private var pollTask: ItemPoller? = null
    /**
     * When null, the default apnFilter and the built-in modes are kept, and onViewCreated logs and
     * stops after wiring the back button.
     */
    private var connection: RouterConnection? = null
    /**
     * Read from a resource boolean; it chooses between the tabbed pager (false) and two
     * side-by-side containers (true).
     */
    private var twoPane: Boolean = false
    /**
     * Keyed by each APN message's index and written only on the UI thread from onSynced. The poll
     * callback uses it to turn an APN index into a name, and saveApn uses it to turn a name back
     * into an index.
     */
    private val apnsById: SparseArray<Message> = SparseArray()

    /**
     * Maps a network-mode index to its display name; missing names from the router become
     * "unknown".
     */
    private val modesById: SparseArray<String> = SparseArray()

    /**
     * Once set to true it is never reset, so LTE_READY stops being checked. Because the read
     * defaults to true, a reply without that field also counts as ready.
     */
    private var lteReady: Boolean = false
    private var hasLteModes: Boolean = false
    /**
     * Collects fields passed to applyFields and serves as the template for the session built in
     * showDetail.
     */
    private val itemTemplate: Message = Message()
    private val apnTemplate: Message = Message()
    /**
     * The default filter targets path (20, 92), the same path saveApn uses to create APNs, with
     * Name and APN fields. It is replaced by the router's "LTE APNs" group when one exists and is
     * handed to MessageSync.
     */
    private var apnFilter: ConfigGroup = ConfigGroup().setPath(20, 92).addField(FormField("Name").withId(NovaValue.STD_NAME)).addField(FormField("APN").withId(NovaLte.APN.APN_NAME))

    //setters
    fun setConnection(r: RouterConnection?) {
        connection = r
    }

    //methods
    fun applyFields(msg: Message) {
        // Adds every field of msg to itemTemplate; nothing is cleared first.
        for (f in msg.fields.valueIterator()) {
            itemTemplate.addField(f as MsgField)
        }
    }

    /**
     * -1 until set; it becomes the poller's priority in onViewCreated and the index of the LTE
     * message in saveApn, so it should be set before the view is created.
     */
    private var selectedApnId: Int = -1

    fun setSelectedApnId(id: Int) {
        selectedApnId = id
    }

    fun isLteReady(): Boolean = lteReady

    fun getModes(): SparseArray<String> = modesById

    /**
     * Back handling: with dirty edits and a writable service, a dialog offers save or discard.
     * Otherwise the fragment leaves at once, including when edits are dirty but the service cannot
     * write.
     */
    override fun refresh() {
        if (adapter.isDirty()) {
            val svc = connection?.getServiceManager()
            if (svc != null && svc.canWrite()) {
                AlertDialog.Builder(context).setTitle(ResourceIds.unsaved_changes_title).setPositiveButton(ResourceIds.unsaved_changes_save) { dialog, which ->
                    saveApn()
                    fragmentManager?.popBackStack()
                }.setNegativeButton(ResourceIds.unsaved_changes_discard) { dialog, which ->
                    fragmentManager?.popBackStack()
                }.show()
                // Returning here keeps the unconditional pop below from running before the user
                // answers the dialog.
                return
            }
        }
        fragmentManager?.popBackStack()
    }

    /**
     * The FAB is hidden in landscape and shown for every other orientation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fab.hide()
        } else {
            fab.show()
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(LayoutIds.fragment_lte, container, false)
        tabLayout = view.findViewById(ViewIds.tab_layout)
        viewPager = view.findViewById(ViewIds.viewPager)
        toolbarTitle = view.findViewById(ViewIds.titleText)
        toolbarSubtitle = view.findViewById(ViewIds.subtitle)
        leftButton = view.findViewById(ViewIds.leftButton)
        toolsButton = view.findViewById(ViewIds.toolsButton)
        fragmentLayoutA = view.findViewById(ViewIds.fragmentLayoutA)
        fragmentLayoutB = view.findViewById(ViewIds.fragmentLayoutB)
        fab = view.findViewById(ViewIds.fabPrimary)
        twoPane = resources.getBoolean(BoolIds.two_pane)
        val svcForFilter = connection?.getServiceManager()
        if (svcForFilter != null) {
            // Looks the group up under the path "Interfaces" / "LTE APNs" in the root group.
            val apnGroup = svcForFilter.findItemInGroup("", "Interfaces", "LTE APNs")
            if (apnGroup != null) {
                apnFilter = apnGroup
            }
        }
        val svc = connection?.getServiceManager()
        val modesGroup = svc?.findItemInGroup("", "Interfaces", "LTE Network Modes")
        // Cleared so that a recreated view starts from an empty map before either source refills
        // it.
        modesById.clear()
        if (modesGroup != null) {
            hasLteModes = true
            // The reply callback fills the map and then posts populateModes to the UI thread,
            // where the settings fragment reads the modes.
            connection?.sendWithCallback(Message(true, 16646148, modesGroup.getPath())) { msgs ->
                for (a in msgs.stdObjects) {
                    modesById.append(a.index, a.getStringOrDefault(NovaValue.STD_NAME, "unknown"))
                }
                activity?.runOnUiThread {
                    adapter.settingsFragment().populateModes()
                }
            }
        } else {
            // built-in network modes when the router does not list them
            modesById.append(1, "gsm")
            modesById.append(2, "3g")
            modesById.append(3, "lte")
        }
        return view
    }

    /**
     * Both background tasks stop while the fragment is paused and start again in onResume.
     */
    override fun onPause() {
        super.onPause()
        pollTask?.stop()
        syncTask?.stop()
    }

    override fun onResume() {
        super.onResume()
        pollTask?.start()
        syncTask?.start()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        toolbarSubtitle.text = connection?.getServiceManager()?.getDisplayName()
        // adapter is lateinit and only created here, so refresh, the FAB handler and the poll
        // callback rely on this line having run.
        adapter = ApnPagerAdapter(childFragmentManager, this)
        if (!twoPane) {
            viewPager.adapter = adapter
            tabLayout.setupWithViewPager(viewPager)
            adapter.notifyDataSetChanged()
        } else {
            viewPager.visibility = View.GONE
            tabLayout.visibility = View.GONE
            fragmentLayoutA.visibility = View.VISIBLE
            fragmentLayoutB.visibility = View.VISIBLE
            // In two-pane mode, the adapter's settings and status fragments go straight into the
            // two containers instead of the pager.
            childFragmentManager.beginTransaction().add(ViewIds.fragmentLayoutA, adapter.settingsFragment()).add(ViewIds.fragmentLayoutB, adapter.statusFragment()).commit()
        }
        leftButton.setOnClickListener { refresh() }
        // Without a connection, only the back button is wired; no FAB action, tools button or
        // background tasks are set up.
        if (connection == null) {
            Log.e("lte", "no connection")
            return
        }
        // The FAB saves when the adapter is dirty and otherwise just leaves.
        fab.setOnClickListener {
            val adapter = this.adapter
            if (adapter.isDirty()) {
                saveApn()
            } else {
                fragmentManager?.popBackStack()
            }
        }
        if (connection?.getServiceManager()?.enabled == true) {
            toolsButton.visibility = View.VISIBLE
            toolsButton.setOnClickListener { showDetail() }
        }
        // The first flag is true when the service cannot write, and the second is true when it
        // lacks secure input.
        adapter.configure(!(connection?.getServiceManager()?.canWrite() == true), !(connection?.getServiceManager()?.hasSecureInput() == true))
        // Firmware newer than "6.43.8" gives a scale of 10f, and anything else gives 1f. The value
        // is passed to every updateStatus call.
        dataScale = if (connection!!.getServiceManager().version.isNewerThan(FirmwareVersion("6.43.8"), true)) 10f else 1f
        syncTask = MessageSync(connection!!, apnFilter)
        syncTask?.setListener(object : MessageSync.MessageListener {
            // Only objects with a non-empty name are kept, and their APN names (possibly empty)
            // become suggestions. Example: name "apn1" with APN "internet" is kept and suggests
            // "internet", while an unnamed object is dropped.
            override fun onSynced(stdObjs: LinkedList<Message>) {
                val names = ArrayList<String>()
                val named = ArrayList<Message>()
                for (a in stdObjs) {
                    val name = a.getStringOrDefault(NovaValue.STD_NAME, "")
                    val apnname = a.getStringOrDefault(NovaLte.APN.APN_NAME, "")
                    if (name.length > 0) {
                        named.add(a)
                        names.add(apnname)
                    }
                }
                activity?.runOnUiThread {
                    for (a in named) {
                        // put overwrites by index; entries that vanished from the router are never
                        // removed here.
                        apnsById.put(a.index, a)
                    }
                    adapter.settingsFragment().setApnSuggestions(names)
                }
            }
        
            // The incremental events are ignored, so apnsById changes only through onSynced.
            override fun onBatch(bufferObjs: LinkedList<Message>, newObjs: Array<Message>) {
            }
        
            override fun onAdded(stdObjs: LinkedList<Message>, addedObjs: LinkedList<Message>) {
            }
        
            override fun onRemoved(stdObjs: LinkedList<Message>, obj: Message) {
            }
        
            override fun onChanged(stdObjs: LinkedList<Message>, obj: Message) {
            }
        
            override fun onMoved(stdObjs: LinkedList<Message>, oldIndex: Int, newIndex: Int) {
            }
})
        syncTask?.start()
        pollTask = ItemPoller(connection)
        // The poller takes the selected APN id as its priority and the same (20, 0) path that
        // saveApn writes to.
        pollTask?.priority = selectedApnId
        pollTask?.fieldIds = intArrayOf(20, 0)
        pollTask?.requestType = 16646146
        pollTask?.pollInterval = 1000
        pollTask?.maxCount = 2
        // buildRequest runs after these settings and before the listener is set and start is
        // called.
        pollTask?.buildRequest()
        pollTask?.listener = (object : ItemPoller.ItemListener {
            override fun onResponse(m: Message) {
                if (!lteReady) {
                    lteReady = m.getBooleanOrDefault(NovaLte.LTE_READY, true)
                    if (lteReady) {
                        activity?.runOnUiThread {
                            adapter.settingsFragment().populateModes()
                        }
                    }
                }
                // A missing reading stays as Integer.MIN_VALUE and reaches updateStatus unchanged.
                val rsrp = m.getIntOrDefault(EventCodes.RSRP, Integer.MIN_VALUE)
                val rsrq = m.getIntOrDefault(EventCodes.RSRQ, Integer.MIN_VALUE)
                val rssi = m.getIntOrDefault(EventCodes.RSSI, Integer.MIN_VALUE)
                val sinr = m.getIntOrDefault(EventCodes.SINR, Integer.MIN_VALUE)
                val tower = m.getIntOrDefault(EventCodes.TOWER, Integer.MIN_VALUE)
                val location = m.getIntOrDefault(EventCodes.LOCATION, Integer.MIN_VALUE)
                val channel = m.getIntOrDefault(EventCodes.CHANNEL, Integer.MIN_VALUE)
                val signal = m.getIntOrDefault(EventCodes.SIGNAL, Integer.MIN_VALUE)
                val level = m.getIntOrDefault(EventCodes.LEVEL, Integer.MIN_VALUE)
                val secondary = m.getBooleanOrDefault(NovaValue.BOOL_ATTR_4, false)
                // DATA_CLASS falls back to DATA_CLASS_FALLBACK, then to an empty string.
                val data_class = m.getStringOrDefault(EventCodes.DATA_CLASS, m.getStringOrDefault(EventCodes.DATA_CLASS_FALLBACK, ""))
                val pin_status = m.getStringOrDefault(EventCodes.PIN_STATUS, "")
                val operator = m.getStringOrDefault(EventCodes.OPERATOR, "")
                val modeMask = m.getIntOrDefault(NovaLte.NETWORK_MODE_MASK, 0)
                val pin = m.getStringOrDefault(NovaLte.PIN, "")
                val apns = m.getIntArrayOrDefault(NovaLte.APNS, IntArray(0))
                // Only the first listed APN matters; an empty array gives -1, and nothing is
                // applied in that case.
                val firstApn = apns.firstOrNull() ?: -1
                activity?.runOnUiThread {
                    // PIN, APN and mode are each pushed into the adapter only while it reports
                    // that value as not yet applied.
                    if (pin.length > 0) {
                        if (!adapter.isPinApplied()) {
                            adapter.applyPin(pin)
                        }
                    }
                    if (firstApn != -1) {
                        if (!adapter.isApnApplied()) {
                            // If the sync has not yet delivered this index, nothing is applied now
                            // and the next poll tries again.
                            val mApn = apnsById.get(firstApn)
                            if (mApn != null) {
                                adapter.applyApn(mApn.getStringOrDefault(NovaLte.APN.APN_NAME, ""))
                            }
                        }
                    }
                    // The mode is applied even when the mask is the default 0.
                    if (!adapter.isModeApplied()) {
                        adapter.applyMode(modeMask)
                    }
                }
                activity?.runOnUiThread {
                    adapter.statusFragment().updateStatus(rsrp, rsrq, rssi, channel, signal, level, dataScale, sinr, tower, location)
                    val v = adapter.settingsFragment()
                    v.showStatus(data_class, pin_status, operator)
                    // "LTE" or "5G" in the data class selects the LTE view, and "3G" with channel
                    // 0 selects the 3G view. Anything else is non-LTE; for example, "3G" with a
                    // missing channel (Integer.MIN_VALUE) shows the non-LTE view.
                    if (data_class.contains("LTE") || data_class.contains("5G")) {
                        adapter.statusFragment().showLte()
                    } else {
                        if (channel == 0 && data_class.contains("3G")) {
                            adapter.statusFragment().showThreeG()
                        } else {
                            adapter.statusFragment().showNonLte()
                        }
                    }
                }
            }
        
            override fun onMessage(obj: Message) {
                Log.e("lte", "LTE object removed")
            }
        
            override fun onStop() {
            }
})
        pollTask?.start()
    }

    private var dataScale: Float = 1f

    /**
     * Reads the APN name, the trimmed PIN and the mode mask from the settings fragment into an LTE
     * update at path (20, 0), indexed by selectedApnId.
     */
    fun saveApn() {
        val name = adapter.settingsFragment().getApn()
        val pin = adapter.settingsFragment().getPin().trim()
        val selectedMode = adapter.settingsFragment().getNetworkModeMask()
        var apnIndex: Int
        val lteMsg = Message(true, 16646147, intArrayOf(20, 0))
        lteMsg.setIndex(selectedApnId)
        lteMsg.setField(NovaLte.PIN, pin)
        lteMsg.setField(NovaLte.NETWORK_MODE_MASK, selectedMode)
        apnIndex = -1
        // Linear search by APN name; the first match supplies the index, and -1 means no existing
        // APN has that name.
        for (i in 0 until apnsById.size()) {
            val a = apnsById.valueAt(i)
            if (a.getStringOrDefault(NovaLte.APN.APN_NAME, "") == name) {
                apnIndex = a.getIndex()
                break
            }
        }
        if (apnIndex == -1) {
            // pick the first free "apnN" name
            var index = 1
            while (true) {
                var collision = false
                for (i in 0 until apnsById.size()) {
                    val a = apnsById.valueAt(i)
                    if (a.getStringOrDefault(NovaValue.STD_NAME, "") == "apn" + index) {
                        collision = true
                        break
                    }
                }
                if (!collision) {
                    break
                }
                index++
            }
            // The new APN is created enabled, default and in IPv4 address mode.
            val apn = Message(true, 16646149, intArrayOf(20, 92))
            apn.setField(NovaValue.STD_NAME, "apn" + index)
            apn.setField(NovaLte.APN.APN_NAME, name)
            apn.setField(NovaLte.APN.ADDRESS_MODE, NovaLte.APN.AddressMode.IPT_IP4)
            apn.setBooleanField(NovaLte.APN.IS_ENABLED, true)
            apn.setBooleanField(NovaLte.APN.IS_DEFAULT, true)
            Log.d("lte-apn", "Will create apn" + index)
            // The LTE update is sent only after the creation reply arrives, so it can point at the
            // index the router returned.
            connection?.sendAsync(apn) { a ->
                Log.d("lte-apn", "APN Created")
                lteMsg.setField(NovaLte.APNS, intArrayOf(a.getIndex()))
                connection?.sendAsync(lteMsg) { a ->
                    Log.d("lte-apn", "LTE UPDATED")
                    fragmentManager?.popBackStack()
                }
            }
        } else {
            // An existing APN is reused, so the LTE update is sent directly with its index.
            Log.d("lte-apn", "APN Updated (1)")
            lteMsg.setField(NovaLte.APNS, intArrayOf(apnIndex))
            connection?.sendAsync(lteMsg) { a ->
                Log.d("lte-apn", "LTE UPDATED")
                fragmentManager?.popBackStack()
            }
        }
    }

    /**
     * Opens an ItemFragment for the item found at (20, 0), using itemTemplate's fields. Nothing
     * happens if no item is found or the activity is not a NorlarixActivity.
     */
    fun showDetail() {
        val gli = connection?.getServiceManager()?.findAvailableItem(true, 20, 0)
        if (gli != null) {
            val citem = ConfigSession.fromResolved(itemTemplate, gli, true)
            val item = ItemFragment()
            item.setGli(citem.getResolver(null))
            item.setItem(citem)
            item.attachSession(connection)
            val activity = activity as? NorlarixActivity
            activity?.showFragment(item, true)
        }
    }

}
