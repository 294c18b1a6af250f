/*
 * Edits a router's wireless access point settings from a tabbed or dual-pane screen, then joins
 * the phone to the edited network. Three MessageSync loaders built in onViewCreated fill apConfigs
 * and secConfigs with band and security entries and feed the client list. saveAndConnect validates
 * the form and writes one security entry, then every band entry through buildStaList, and finally
 * registers the SSIDs with WifiManager. A new security entry is sent first, and the band batch
 * goes out from its reply in sendApBatch, because band entries need its index. setConnection has
 * to run before onViewCreated, which reads connection once to build the loaders.
 */
package app.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.garlevan.android.tikapp.activities.NorlarixActivity
import app.fragment.BaseFragment
import app.menu.ConfigGroup
import app.menu.FormField
import app.menu.message.Message
import app.menu.message.PendingRequest
import app.codes.NovaWlc
import app.codes.NovaValue
import app.queue.RouterConnection
import app.resources.R
import app.sync.MessageSync
import app.ui.list.TabsPagerAdapter
import java.util.LinkedList

class ApConfigFragment : BaseFragment() {
	

	/**
	 * Holds the settings and clients child fragments. It is assigned in onViewCreated, so
	 * saveAndConnect, refresh and the button handlers rely on the view having been created.
	 */
	private lateinit var pagerAdapter: TabsPagerAdapter
	

	/**
	 * Null means there is no router, and both saveAndConnect and refresh then just close the
	 * screen.
	 */
	private var connection: RouterConnection? = null
	/**
	 * All three loaders stay null until onViewCreated has a connection; onPause stops them and
	 * onResume restarts them.
	 */
	private var configLoader: MessageSync? = null
	private var passphraseLoader: MessageSync? = null
	private var apListLoader: MessageSync? = null



	/**
	 * Index of the security entry that band entries point at, with -1 for none. saveAndConnect
	 * sets 0 to mark a new entry without a passphrase. The value persists between saves.
	 */
	private var selectedId: Int = -1

	
	/**
	 * Runs as the reply callback for a newly created security entry, so the batch it receives
	 * holds no security request, only the band updates added here.
	 */
	private fun sendApBatch(batch: ArrayList<PendingRequest>, ssid: String, ssid5: String, reply: Message) {
		// The reply index becomes the security reference written into every band entry by
		// buildStaList, unless 0 marks an open network, which uses -1.
		selectedId = if(selectedId == 0) -1 else reply.index

		// When both SSIDs match, every band gets the first SSID; otherwise 5 GHz bands get ssid5.
		if(pagerAdapter.settings.ssidsMatch())
			batch.addAll(buildStaList(selectedId, ssid))
		else
			batch.addAll(buildStaList(selectedId, ssid, ssid5))

		connection?.sendMultiple(batch)
	}
	
	/**
	 * Reply handler for the security update when it travels inside the batch of an existing entry.
	 */
	private fun ignoreResult(reply: Message) { }

	fun saveAndConnect() {

		// Without a service manager nothing can be written, so the screen is closed instead of
		// saving.
		val router = connection?.serviceManager ?: run {
			fragmentManager?.popBackStack()

			return
		}

		if(!router.canWrite())
			return fragmentManager?.popBackStack() ?: Unit

		// Old errors are cleared first so that fields corrected since the last attempt lose their
		// messages.
		pagerAdapter.settings.setPassphraseError("")
		pagerAdapter.settings.setSsid2Error("")
		pagerAdapter.settings.setSsid5Error("")

		var tikappSecConfig = Message()

		val c = secConfigs.size()

		// SparseArray iterates in ascending index order, so if several entries carry the
		// TIKAPP_SEC_VALUE name the last one wins. If none matches, tikappSecConfig stays a fresh
		// Message and selectedId keeps its earlier value.
		for(i in 0 until c) {
			val config: Message = secConfigs.valueAt(i)

			if(config.getStringOrDefault(NovaValue.STD_NAME, "") == TIKAPP_SEC_VALUE) {
				selectedId = config.index
				tikappSecConfig = config
			}
		}

		// True only when no matching entry was found and selectedId was still -1.
		val isNewItem: Boolean = selectedId == -1


		val passphrase = pagerAdapter.settings.getPassphrase()
		val ssidText = pagerAdapter.settings.getSsidText()
		val ssid5Text = pagerAdapter.settings.getSsid5Text()


		tikappSecConfig.setIdList(secColumns.getPath())
		// The type code depends on isNewItem; the one for existing entries is the same code
		// buildStaList writes on band entries.
		tikappSecConfig.setType(if(isNewItem) 16646149 else 16646147)
		tikappSecConfig.setField(NovaValue.STD_NAME, TIKAPP_SEC_VALUE)
		tikappSecConfig.prepareToSend()

		tikappSecConfig.setField(NovaWlc.SECCFG_UCASTCIPHERS, 1) // encryption
		tikappSecConfig.setField(NovaWlc.SECCFG_GROUPCIPHERS, 0)
		tikappSecConfig.setField(NovaWlc.SECCFG_AUTHTYPES, 3) // auth type
		tikappSecConfig.setField(NovaWlc.SECCFG_PASSPHRASE, passphrase) // passphrase


		// All three checks run before returning, so every bad field shows its error at once.
		var error = false

		if(ssidText.isEmpty()) {
			pagerAdapter.settings.setSsid2Error(getString(R.string.wlan_error_ap_ssid_missing))
			error = true
		}

		if(ssid5Text.isEmpty()) {
			pagerAdapter.settings.setSsid5Error(getString(R.string.wlan_error_ap_ssid_missing))
			error = true
		}

		// An empty passphrase passes and later leads to an open network. Otherwise the length must
		// be 8 to 64: 7 characters are rejected, 8 and 64 accepted, 65 rejected.
		if(passphrase.isNotEmpty() && (passphrase.length < 8 || passphrase.length > 64)) {
			pagerAdapter.settings.setPassphraseError(getString(R.string.wlan_error_ap_password_invalid))
			error = true
		}

		// onDisconnectConfirm reads this to decide whether the screen may close after saving.
		saveRejected = error
		if(error) return

		val batch: ArrayList<PendingRequest> = ArrayList()

		// A new entry's index is only known from the router's reply, so the band batch waits for
		// it. An existing entry is sent together with the band updates in one sendMultiple,
		// security request first.
		if(isNewItem) {
			if(passphrase.isEmpty())
				// Zero tells sendApBatch to drop the reply index and write -1, leaving band
				// entries without a security reference.
				selectedId = 0

			connection?.sendAsync(tikappSecConfig) {
				sendApBatch(batch, ssidText, ssid5Text, it)
			}
		}
		else {
			batch.add(PendingRequest(tikappSecConfig, ::ignoreResult))

			if(passphrase.isEmpty())
				// With an existing entry and an empty passphrase, the band entries take the -1
				// path in buildStaList.
				selectedId = -1

			if(pagerAdapter.settings.ssidsMatch())
				batch.addAll(buildStaList(selectedId, ssidText))
			else
				batch.addAll(buildStaList(selectedId, ssidText, ssid5Text))

			connection?.sendMultiple(batch)
		}

		// The labels are set right away, without waiting for the router's replies.
		connection?.serviceManager?.label = ssidText
		connection?.serviceManager?.labelAlt = ssid5Text

		connectWifi(ssidText, passphrase, true)

		// A second network is added only when the SSIDs differ, so equal names are registered
		// once.
		if(ssidText != ssid5Text)
			connectWifi(ssid5Text, passphrase, true)
	}
	
	fun setConnection(connection: RouterConnection?) {
		this.connection = connection
	}
	
	/**
	 * BAND_5GHZ is not in the public getters but serves as the prefix that matches all three 5 GHz
	 * band names in buildStaList.
	 */
	companion object {
		private val BAND_5GHZ_AC = "cfg-5ghz-ac"
		private val BAND_5GHZ_AN = "cfg-5ghz-an"
		val band5ghzAc get() = BAND_5GHZ_AC
		val band5ghzAn get() = BAND_5GHZ_AN
		
		private val BAND_2GHZ = "cfg-2ghz"
		val band2ghz get() = BAND_2GHZ
		
		private val BAND_5GHZ = "cfg-5ghz"

		/**
		 * Entries whose name is not in this list are skipped both when loading the SSID and when
		 * saving.
		 */
		private val BANDS = arrayOf("cfg-2ghz", "cfg-5ghz", "cfg-5ghz-ac", "cfg-5ghz-an")
		val bands get() = BANDS
		
		private val TIKAPP_SEC_VALUE = "tikapp-sec"
		val tikappSecKey get() = TIKAPP_SEC_VALUE
		
		private val SECURITY_KEY = "security"
		val securityKey get() = SECURITY_KEY


	}
	
	private lateinit var viewPager: ViewPager
	private lateinit var tabLayout: TabLayout
	private lateinit var toolbarTitle: TextView
	private lateinit var toolbarSubtitle: TextView
	private lateinit var fab: FloatingActionButton
	private lateinit var miniFab: FloatingActionButton
	private lateinit var leftButton: Button

	private lateinit var fragmentLayoutA: LinearLayout
	private lateinit var fragmentLayoutB: LinearLayout

	/**
	 * Set from the dual_pane resource; when true, settings and clients are shown side by side
	 * instead of as tabs.
	 */
	private var useFragmentLayout = false

	override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
		val rootView: View = inflater.inflate(R.layout.fragment_wlan, parent, false)
		
		tabLayout = rootView.findViewById(R.id.tab_layout)
		viewPager = rootView.findViewById(R.id.pager)
		toolbarTitle = rootView.findViewById(R.id.toolbarTitle)
		toolbarSubtitle = rootView.findViewById(R.id.toolbarSubtitle)
		fab = rootView.findViewById(R.id.fab)
		miniFab = rootView.findViewById(R.id.miniFab)
		leftButton = rootView.findViewById(R.id.leftButton)
		fragmentLayoutA = rootView.findViewById(R.id.fragmentLayoutA)
		fragmentLayoutB = rootView.findViewById(R.id.fragmentLayoutB)


		useFragmentLayout = resources.getBoolean(R.bool.dual_pane)
		
		return rootView
	}

	override fun onPause() {
		super.onPause()
		configLoader?.stop()
		passphraseLoader?.stop()
		apListLoader?.stop()
	}

	override fun onResume() {
		super.onResume()
		configLoader?.start()
		passphraseLoader?.start()
		apListLoader?.start()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		toolbarSubtitle.visibility = View.GONE

		// A null service manager counts as not writable, so the save button is hidden.
		if(connection?.serviceManager?.canWrite() != true)
			fab.hide()

		miniFab.hide()
		fab.setOnClickListener { onFabClick(it) }

		pagerAdapter = TabsPagerAdapter(childFragmentManager)

		// In tab mode the adapter hosts both child fragments; in dual-pane mode they are added
		// straight into the two layouts and the pager is hidden.
		if(!useFragmentLayout) {
			viewPager.adapter = pagerAdapter

			tabLayout.setupWithViewPager(viewPager)

			pagerAdapter.notifyDataSetChanged()
		}
		else {
			viewPager.visibility = View.GONE
			tabLayout.visibility = View.GONE
			fragmentLayoutA.visibility = View.VISIBLE
			fragmentLayoutB.visibility = View.VISIBLE

			childFragmentManager
					.beginTransaction()
					.add(R.id.fragmentLayoutA, pagerAdapter.settings)
					.add(R.id.fragmentLayoutB, pagerAdapter.clients)
					.commit()
		}

		// This runs before the connection check below, so the child fragments receive the
		// connection even when it is null.
		pagerAdapter.settings.setListener(connection)
		pagerAdapter.clients.setConnection(connection)

		leftButton.setOnClickListener { onLeftButtonClick(it) }
		
		// Without a connection no loader is created, and pause and resume do nothing.
		val conn: RouterConnection = connection ?: run {
			Log.e("wlan", "no connection")

			return
		}

		if(conn.serviceManager?.canWrite() == true)
			pagerAdapter.settings.unlockFields()

		if(conn.serviceManager?.hasSecureInput() == true)
			pagerAdapter.settings.enablePasswordToggle()


		configLoader = MessageSync(conn, apColumns).also {
			it.setListener(object : MessageSync.MessageListener {
				override fun onAdded(stdObjs: LinkedList<Message>, addedObjs: LinkedList<Message>) {

				}

				override fun onChanged(stdObjs: LinkedList<Message>, obj: Message) {

				}

				override fun onRemoved(stdObjs: LinkedList<Message>, obj: Message) {

				}

				// Entries are stored by index, so a later sync replaces entries with the same
				// index. Each band entry posts its SSID, so the field shows the last band in sync
				// order; the update is dropped when the fragment has no activity.
				override fun onSynced(stdObjs: LinkedList<Message>) {

					for(config: Message in stdObjs) {
						apConfigs.append(config.index, config)

						val mode = config.getStringOrDefault(NovaValue.STD_NAME, "")

						if(!bands.contains(mode)) continue

						this@ApConfigFragment.activity?.runOnUiThread {
							selectedSsid = config.getStringOrDefault(NovaWlc.CFG_SSID, "")
							pagerAdapter.settings.setSsid(selectedSsid, false)
						}

					}
				}

				override fun onMoved(stdObjs: LinkedList<Message>, from: Int, to: Int) {

				}

				override fun onBatch(bufferObjs: LinkedList<Message>, newObjs: Array<Message>) {

				}

			})
		}
		
		configLoader?.start()

		
		passphraseLoader = MessageSync(conn, secColumns).also {
			it.setListener(object : MessageSync.MessageListener {
				override fun onAdded(stdObjs: LinkedList<Message>, addedObjs: LinkedList<Message>) {

				}

				override fun onChanged(stdObjs: LinkedList<Message>, obj: Message) {

				}

				override fun onRemoved(stdObjs: LinkedList<Message>, obj: Message) {

				}

				// The posted lambdas read the captured variable when they run, not when they are
				// posted, so they may all show the last matching entry's passphrase.
				override fun onSynced(stdObjs: LinkedList<Message>) {
					var passphrase = ""

					for(config: Message in stdObjs) {
						secConfigs.append(config.index, config)

						val mode = config.getStringOrDefault(NovaValue.STD_NAME, "")

						if(!(mode == tikappSecKey || mode == securityKey)) continue

						passphrase = config.getStringOrDefault(NovaWlc.SECCFG_PASSPHRASE, "")

						this@ApConfigFragment.activity?.runOnUiThread {
							pagerAdapter.settings.setPassphrase(passphrase, true)
						}
					}
				}

				override fun onMoved(stdObjs: LinkedList<Message>, from: Int, to: Int) {

				}

				override fun onBatch(bufferObjs: LinkedList<Message>, newObjs: Array<Message>) {

				}

			})
		}
		
		passphraseLoader?.start()

		
		apListLoader = MessageSync(conn, staColumns, 2).also {
			it.setListener(object : MessageSync.MessageListener {
				override fun onAdded(stdObjs: LinkedList<Message>, addedObjs: LinkedList<Message>) {

				}

				override fun onChanged(stdObjs: LinkedList<Message>, obj: Message) {

				}

				override fun onRemoved(stdObjs: LinkedList<Message>, obj: Message) {

				}

				// Unlike the other listeners, this one passes the list to the clients fragment
				// directly, without posting it to the UI thread.
				override fun onSynced(stdObjs: LinkedList<Message>) {

					pagerAdapter.clients.showDevices(stdObjs)
				}

				override fun onMoved(stdObjs: LinkedList<Message>, from: Int, to: Int) {

				}

				override fun onBatch(bufferObjs: LinkedList<Message>, newObjs: Array<Message>) {

				}

			})
		}

		apListLoader?.start()
	}

	private var selectedSsid: String = ""

	private var saveRejected = false

	/**
	 * apConfigs is filled by configLoader and read by buildStaList; secConfigs is filled by
	 * passphraseLoader and searched by saveAndConnect.
	 */
	private var apConfigs = SparseArray<Message>()
	private var secConfigs = SparseArray<Message>()
	
	/**
	 * Its path also serves as the id list for band updates in buildStaList, just as the path of
	 * secColumns does for the security entry.
	 */
	private val apColumns: ConfigGroup = ConfigGroup()
			.setPath(88, 152)

			.addField(FormField("Name").withId(NovaValue.STD_NAME))
			.addField(FormField("Security").withId(NovaWlc.CFG_SECCFG))
			.addField(FormField("SSID").withId(NovaWlc.CFG_SSID))
			.addField(FormField("Hide SSID").withId(NovaWlc.CFG_HIDESSID))

	private val secColumns: ConfigGroup = ConfigGroup()
			.setPath(88, 150)

			.addField(FormField("Name").withId(NovaValue.STD_NAME))
			.addField(FormField("Authentication Type").withId(NovaWlc.SECCFG_AUTHTYPES))
			.addField(FormField("Encryption").withId(NovaWlc.SECCFG_UCASTCIPHERS))
			.addField(FormField("Passphrase").withId(NovaWlc.SECCFG_PASSPHRASE))

	private val ignoreStaResult = fun(_: Message) { }
	
	/**
	 * Builds one update for every stored band entry and changes the cached Message objects in
	 * place. Example: with ssid "home" and ssid2 "home5", cfg-2ghz gets "home" and cfg-5ghz-ac
	 * gets "home5"; with ssid2 null, all bands get "home".
	 */
	fun buildStaList(selected: Int, ssid: String, ssid2: String? = null): ArrayList<PendingRequest> {
		val requests: ArrayList<PendingRequest> = ArrayList()

		val c = apConfigs.size()

		for(i in 0 until c) {
			val ac = apConfigs.valueAt(i)
			
			val mode = ac.getStringOrDefault(NovaValue.STD_NAME, "")

			if(!BANDS.contains(mode)) continue

			ac.setIdList(apColumns.getPath())
			ac.setType(16646147)
			ac.prepareToSend()

			// 5 GHz bands take the second SSID when one is given
			val body = if(mode.startsWith(BAND_5GHZ) && ssid2 != null) ssid2 else ssid

			// With -1, no security index is written; instead U32ARRAY_ATTR_3 carries the encoded
			// id of the CFG_SECCFG field.
			if(selected == -1) {
				ac.setField(NovaValue.U32ARRAY_ATTR_3, intArrayOf(NovaWlc.CFG_SECCFG.encoded))
			}
			else
				ac.setField(NovaWlc.CFG_SECCFG, selected)

			ac.setField(NovaWlc.CFG_SSID, body)

			requests.add(PendingRequest(ac, ignoreStaResult))
		}
		
		return requests
	}

	private val staColumns: ConfigGroup = ConfigGroup()
			.setPath(88, 156)

			.addField(FormField("Interface").withId(NovaWlc.STA_IFACE))
			.addField(FormField("MAC Address").withId(NovaWlc.STA_ADDR))
			.addField(FormField("Tx Bytes").withId(NovaWlc.STA_TX_B))
			.addField(FormField("Rx Bytes").withId(NovaWlc.STA_RX_B))
			.addField(FormField("Comment").withId(NovaValue.STD_DESCR))
			.setIndex(1000)
	
	/**
	 * Saves first; a failed validation leaves the screen open so that the field errors stay
	 * visible.
	 */
	private fun onDisconnectConfirm(di: DialogInterface, i: Int) {
		saveAndConnect()
		if(!saveRejected)
			fragmentManager?.popBackStack()
	}
	
	private fun onDisconnectCancel(di: DialogInterface, i: Int) {
		fragmentManager?.popBackStack()
	}
	
	/**
	 * The left button calls this, and it uses the same writability checks as saveAndConnect.
	 */
	override fun refresh() {
		
		val router = connection?.serviceManager ?: run {
			fragmentManager?.popBackStack()

			return
		}

		if(!router.canWrite())
			return fragmentManager?.popBackStack() ?: Unit

		// The save prompt appears only once settings have loaded. Cancel closes the screen; confirm
		// saves first and closes it unless a field shows an error.
		if(pagerAdapter.isSettingsLoaded())
			AlertDialog.Builder(context)
					.setTitle(R.string.wlan_apply_changes)
					.setPositiveButton(R.string.wlan_save, this::onDisconnectConfirm)
					.setNegativeButton(R.string.cancel, this::onDisconnectCancel)
					.show()
		else
			fragmentManager?.popBackStack()
		
	}


	private fun onLeftButtonClick(view: View) {
		refresh()
	}
	
	/**
	 * Saves without the prompt that refresh shows; before the settings have loaded it only closes
	 * the screen.
	 */
	private fun onFabClick(view: View) {
		if(pagerAdapter.isSettingsLoaded())
			saveAndConnect()
		else
			fragmentManager?.popBackStack()
	}
	
	/**
	 * WifiConfiguration expects quoted strings, so "home" is stored as "\"home\"". An empty
	 * password selects KeyMgmt.NONE. Nothing more happens when the system service is missing, when
	 * addNetwork returns -1, or when connectNow is false. On success the back stack is popped, the
	 * activity finishes if it is a NorlarixActivity, and the phone drops its current network and
	 * connects to the new one, since enableNetwork with true disables the others.
	 */
	fun connectWifi(ssid: String, pass: String, connectNow: Boolean) {
		val wifiConfig = WifiConfiguration().also {
			it.SSID = String.format("\"%s\"", ssid)
			if(pass.isEmpty())
				it.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
			else
				it.preSharedKey = String.format("\"%s\"", pass)
		}


		(activity?.applicationContext?.getSystemService(Context.WIFI_SERVICE)
				as WifiManager?)?.also {
			val netId: Int = it.addNetwork(wifiConfig)

			if(netId != -1 && connectNow) {

				activity?.supportFragmentManager?.popBackStack()
				val norlarixActivity: NorlarixActivity? = activity as? NorlarixActivity
                norlarixActivity?.finishWithMessage("")

				it.disconnect()
				it.enableNetwork(netId, true)
				it.reconnect()
			}
		}
	}

}
