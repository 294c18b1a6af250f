/*
 * Shows a connected router's home screen: header text, an optional router image, an update bar and
 * a list of rows kept by the adapter, all fed by messages sent over the host activity's
 * connection. onCreateView binds the views and, when bit 0x40 of the session flags is set, runs a
 * coroutine that requests version info, uplink detection, a scheduler scan and modem settings in
 * sequence. onResume lists the interfaces again and starts a once-a-second timer that refreshes
 * uplink counters, and onPause cancels that timer. Replies arrive in callbacks, and the callbacks
 * that touch views or the adapter post that work with runOnUiThread. State is shared through the
 * fragment's fields and through ConnectionService stats and session, which the nested callback
 * classes read and write through their fragment reference.
 */
package app.tools

import app.dashboard.DashboardAdapter as RouterAdapter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.util.valueIterator
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.scan.SecurityScanner as RouterCheck
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.garlevan.android.tikapp.R
import com.garlevan.android.tikapp.activities.MainActivity
import com.garlevan.android.tikapp.activities.NorlarixActivity
import com.garlevan.android.tikapp.services.ConnectionService
import com.garlevan.android.tikapp.views.LinearLayoutManagerWrapper
import app.queue.FirmwareVersion as RouterVersion
import R.ConfigSession as Form
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.files.NorlarixMenuFragment as MenuFragment
import app.menu.FormField as MapField
import app.menu.ColorTheme as MenuIcon
import app.menu.ConfigGroup as MenuMap
import app.codes.NovaValue as Nova
import nova.NovaBooter
import nova.NovaDetect
import nova.NovaDevice
import nova.NovaNet
import nova.NovaQs
import nova.NovaReboot
import nova.NovaSystem
import nova.NovaWave2
import nova.NovaWlan
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.menu.message.Message
import app.menu.message.PendingRequest
import app.config.ConfigParser.FieldType
import app.network.ByteArrayRequest as ByteRequest
import app.network.AddressUtils
import utils.ViewAnimations
import java.io.File
import java.io.FileOutputStream
import java.util.Timer
import java.util.TimerTask

class RouterFragment : Fragment() {
    companion object {
        /**
         * A compile-time false, so refreshRouterInfo never sends the firmware comparison,
         * checkFirmware is never reached, and firmwareNotice stays empty.
         */
        private const val debugEnabled = false
    }

    /**
     * Both stay null until onCreateView sets them, which is why reloadAdapter and the callbacks
     * test the adapter or use safe calls.
     */
    private var recyclerView: RecyclerView? = null
    private var adapter: RouterAdapter? = null
    private lateinit var toolbarTitle: TextView
    /**
     * Set true when a cached image is used, or when the image lookup or download ends, whether it
     * succeeded or failed.
     */
    private var imageLoaded: Boolean = false
    /**
     * Once true, onNetworkInfoLoaded keeps the update bar hidden for the rest of this fragment
     * instance, even when a newer version is reported.
     */
    private var barDismissed = false
    private lateinit var collapsingToolbar: CollapsingToolbarLayout
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var updateBarDismissButton: ImageView
    private lateinit var updateBarClickable: LinearLayout
    private lateinit var updateBarContainer: LinearLayout
    private lateinit var updateBarText: TextView
    private lateinit var routerIdentityName: TextView
    private lateinit var routerName: TextView
    private lateinit var routerVersion: TextView
    private lateinit var routerModel: TextView
    private lateinit var menuImage: ImageView
    private lateinit var routerImage: ImageView
    private lateinit var disconnectImage: ImageView
    /**
     * Created in onResume and cancelled and nulled in onPause, so at most one refresh timer runs
     * at a time; refreshTask holds the task last scheduled on it.
     */
    private var timer: Timer? = null
    private var refreshTask: TimerTask? = null
    /**
     * Maps an uplink interface index to its address strings; InterfaceAddressCallback fills it,
     * getInterfaceAddresses reads it, and it is cleared when detection reports disabled.
     */
    private var inetIfaces = SparseArray<List<String>>()
    /**
     * Maps an uplink interface index to the name read in listenForIface.
     */
    private var interfaceNames = SparseArray<String>()
    /**
     * Both notices stay empty until a newer version is found and are read back through
     * getUpdateNotice and getFirmwareNotice.
     */
    private var updateNotice = ""
    private var firmwareNotice = ""
    /**
     * Host activity, cast in onCreateView and null before that; most calls go through safe calls,
     * but the !! in refreshRouterInfo needs it to be set.
     */
    private var norlarixActivity: NorlarixActivity? = null
    /**
     * Built on first use by loadRouterImage and reused after that; onDestroy stops it and clears
     * the field.
     */
    private var imageQueue: RequestQueue? = null

    /**
     * Does nothing until the host activity is known.
     */
    private fun runRouterCheck() {
        norlarixActivity?.let { RouterCheck(it).scanSchedulers() }
    }

    private fun refreshRouterInfo() {
        val c_ = norlarixActivity?.routerData()
        var bridge: MapField? = null
        // Requires norlarixActivity, which is set in onCreateView. bridge takes the first value of
        // the first AUTOSET field. It stays null when no such field exists, which later suppresses
        // the package update check.
        val bridgeTemplate = c_!!.findAvailableItem(true, 24, 24)
        for (field in bridgeTemplate.getItems()) {
            if (field.type2 == FieldType.AUTOSET) {
                bridge = field.children[0]
                break
            }
        }
        // Asks for version info at path (24, 24). The bridge found above is passed to the
        // callback, where it decides whether the package check may run.
        val netInfoRequest = Message(true, 16646157, intArrayOf(24, 24))
        norlarixActivity?.connection?.send(netInfoRequest) { rsp ->
            onNetworkInfoLoaded(rsp, bridge)
        }
        // Reached only when debugEnabled is true; the reply goes to checkFirmware through a
        // PendingRequest callback.
        if (debugEnabled) {
            val versionComparisonRequest = Message(true, 16646157, intArrayOf(24, 17))
            val idVersionPair = PendingRequest(versionComparisonRequest)
            idVersionPair.setCallback { rsp -> checkFirmware(rsp) }
            norlarixActivity?.connection?.sendHandler(idVersionPair)
        }
    }

    /**
     * Compares the running and upgrade versions as plain text, so any difference between the two
     * strings adds an upgrade row, whatever the numbers are.
     */
    private fun checkFirmware(rsp: Message) {
        val routerOsVersion = rsp.findField(NovaBooter.S_VERSION).toString()
        val upgradeVersion = rsp.findField(NovaBooter.UPGRADE_FIRMWARE).toString()
        // If firmware upgrade exists.
        if (routerOsVersion != upgradeVersion) {
            // The row carries the whole reply as its payload, so the row can read the version
            // fields from it later.
            val upgradePackageContainer = RouterAdapter.Item(RouterAdapter.ItemType.FWUPDATE)
            upgradePackageContainer.payload = rsp
            this.firmwareNotice = norlarixActivity?.getString(R.string.version_update, routerOsVersion, upgradeVersion) ?: ""
            // The row is added under key 301 on the calling thread; sorting and redraw are then
            // posted to the UI thread, so the new row takes its sorted place before the list is
            // drawn.
            adapter?.addItem(301, upgradePackageContainer)
            norlarixActivity?.runOnUiThread {
                adapter?.sortItems()
                adapter?.notifyDataSetChanged()
            }
            // Boolean field 1 on the payload is cleared first, then set when any release-note line
            // contains "reboot" in any case. For example, "Reboot after install" sets it and
            // replaces firmwareNotice with the reboot-required text; the return stops at the first
            // such line.
            val about = rsp.findField(Nova.STRINGARRAY_ATTR_2).stringArray
            upgradePackageContainer.payload.setBooleanField(Nova.BoolValue(1), false)
            for (line in about) {
                if (line.lowercase().contains("reboot")) {
                    upgradePackageContainer.payload.setBooleanField(Nova.BoolValue(1), true)
                    this.firmwareNotice = norlarixActivity?.getString(R.string.reboot_required) ?: ""
                    return
                }
            }
        }
    }

    /** Receive package version information. */
    private fun onNetworkInfoLoaded(rsp: Message, bridge: MapField?) {
        // The old version is read before the session is overridden, so the notice can show the old
        // value next to the new one.
        val old = norlarixActivity?.connection?.getServiceManager()?.version?.toString()
        val value = rsp.findField(Nova.StringValue(2)).toString()
        // Stores the reported version in the session; both versionNewerThanFixed calls below read
        // the session after this override.
        ConnectionService.session.overrideVersion = RouterVersion(value)
        val updateAvailable = ConnectionService.session.versionNewerThanFixed()
        norlarixActivity?.runOnUiThread {
            // The bar shows only when an update is available and the user has not dismissed it;
            // every other case hides it.
            updateBarContainer.visibility = if (updateAvailable && !barDismissed) View.VISIBLE else View.GONE
        }
        // The adapter update, the text and redraw are posted to the UI thread, where the list
        // lays out its rows. The package check runs only when no update is pending and a bridge
        // value exists.
        if (ConnectionService.session.versionNewerThanFixed()) {
            updateNotice = norlarixActivity?.getString(R.string.version_update, old, value) ?: ""
            norlarixActivity?.runOnUiThread {
                adapter?.rebuildItems()
                updateBarText.text = getString(R.string.update_bar_text, value)
                adapter?.notifyDataSetChanged()
            }
        } else if (bridge != null) {
            // Also reached when no update is found and no bridge value exists, in which case
            // nothing further happens.
            checkPackageUpdate()
        }
    }

    /**
     * Chains three messages, each sent only after the previous one answers: a check, a fresh
     * version read, then the update request with an empty callback. The version read goes to
     * onNetworkInfoLoaded with a null bridge, so that call can never start another package check.
     */
    private fun checkPackageUpdate() {
        val checkRequest = Message(true, 16646162, intArrayOf(24, 24))
        norlarixActivity?.connection?.send(checkRequest) {
            val infoRequest = Message(true, 16646157, intArrayOf(24, 24))
            // getNorlarixActivity returns the same field, read again when the reply arrives.
            getNorlarixActivity()?.connection?.send(infoRequest) { rsp2 ->
                onNetworkInfoLoaded(rsp2, null)
                val updateRequest = Message(true, 16646163, intArrayOf(24, 24))
                getNorlarixActivity()?.connection?.send(updateRequest) { }
            }
        }
    }

    /**
     * Asks for the detection status at (132, 1). Any status other than 33554433 is treated as
     * enabled and starts listenForIface; that exact value records "disabled" and clears the uplink
     * state.
     */
    fun requestRouterInterfaces() {
        val listenRequest = Message(true, 16646157, intArrayOf(132, 1))
        val request = PendingRequest(listenRequest)
        request.setCallback { rsp ->
            when {
                rsp.findField(NovaDetect.STATUS).int != 33554433 -> {
                    ConnectionService.putStat("detect", "enabled-checking")
                    listenForIface()
                }
                else -> {
                    ConnectionService.putStat("detect", "disabled")
                    // Clears both the service manager's uplink objects and the local address map,
                    // so rows and addresses from an earlier detection stop showing.
                    norlarixActivity?.connection?.getServiceManager()?.internetInterfaces?.clear()
                    inetIfaces.clear()
                }
            }
        }
        norlarixActivity?.connection?.sendHandler(request)
    }

    /**
     * Sorts the reported objects by role into INTERNET and WAN indexes; objects with any other
     * role are ignored.
     */
    private fun listenForIface() {
        val listenRequest = Message(true, 16646148, intArrayOf(132, 2))
        val request = PendingRequest(listenRequest)
        request.setCallback { rsp ->
            val interfaces = ArrayList<Int>()
            val inetInterfaces = ArrayList<Int>()
            rsp.stdObjects.forEach {
                val role = it.findField(NovaDetect.ROLE).int!!
                when (role) {
                    NovaDetect.Role.INTERNET.ordinal -> {
                        inetInterfaces.add(it.index)
                    }
                    NovaDetect.Role.WAN.ordinal -> {
                        interfaces.add(it.index)
                    }
                }
            }
            val message: String
            // INTERNET roles win. Only when none exist are WAN ones used. For example, WAN objects
            // at 3 and 5 with no INTERNET object give uplinks [3, 5] and mode "WAN".
            if (inetInterfaces.isEmpty()) {
                inetInterfaces.addAll(interfaces)
                message = "WAN"
            } else {
                message = "internet"
            }
            // The address and interface stats are reset before the listing fills them, so names
            // from an earlier pass are not carried over.
            if (inetInterfaces.isNotEmpty()) {
                ConnectionService.putStat("detect", "detected")
                ConnectionService.putStat("detaddress", "")
                ConnectionService.putStat("detiface", "")
                ConnectionService.putStat("detmode", message)
                val inetIfacesRequest = Message(true, 16646148, intArrayOf(20, 0))
                inetIfacesRequest.setField(Nova.REQUEST_FLAGS, 2)
                // Keeps only the chosen indexes, stores their objects as uplinks, and builds the
                // "detiface" stat as a comma list. For example, names ether1 then lte1 give
                // "ether1, lte1", and a second ether1 leaves the list as it is.
                norlarixActivity?.connection?.sendRequest(inetIfacesRequest) { info ->
                    info.stdObjects.forEach {
                        if (inetInterfaces.contains(it.index)) {
                            norlarixActivity?.connection?.getServiceManager()?.internetInterfaces?.put(it.index, it)
                            var newName = it.findField(Nova.StringValue(65542)).toString()
                            val detIface = ConnectionService.getStat("detiface")
                            interfaceNames.put(it.index, newName)
                            if (detIface.isNotEmpty()) {
                                val known = ConnectionService.getStat("detiface").split(",").map { part -> part.trim() }.dropLastWhile { part -> part.isEmpty() }
                                // A name already listed keeps the list as it is.
                                newName = if (known.contains(newName)) detIface else "$detIface, $newName"
                            }
                            ConnectionService.putStat("detiface", newName)
                        }
                    }
                }
                // The address listing at (20, 1) is sent straight after the interface listing,
                // without waiting for its reply; InterfaceAddressCallback handles it.
                val ifaceRequest = Message(true, 16646148, intArrayOf(20, 1))
                norlarixActivity?.connection?.send(ifaceRequest, InterfaceAddressCallback(inetInterfaces, this@RouterFragment))
            } else {
                ConnectionService.putStat("detect", "enabled")
            }
        }
        norlarixActivity?.connection?.sendHandler(request)
    }

    /**
     * For each chosen index, gathers the address objects whose field 10 equals that index and
     * converts each one's field 1 with AddressUtils.be32toIp. The result replaces that index's
     * list in the fragment's inetIfaces, and an index with no addresses gets an empty list.
     */
    private class InterfaceAddressCallback(private val inetIfaces: ArrayList<Int>, private val fragment: RouterFragment): Function1<Message, Unit> {
        /* Fetch interface addresses for new uplinks */
        override fun invoke(rsp: Message) {
            inetIfaces.forEach {
                val ifaceRequests = rsp.stdObjects.filter { iface ->
                    iface.findField(Nova.U32Value(10)).int == it
                }
                val inets = ArrayList<String>()
                ifaceRequests.forEach { addrRequest ->
                    val type = addrRequest.findField(Nova.U32Value(1)).int!!
                    inets.add(AddressUtils.be32toIp(type))
                }
                fragment.getInetIfaces().put(it, inets)
            }
        }
    }

    private fun refreshModemSettings() {
        val activity = this.norlarixActivity ?: return
        // Returns quietly when the map at (20, 107) is absent (findAvailableItem then gives a group
        // with no path).
        val modemSettingsGroup = activity.routerData().findAvailableItem(true, 20, 107).takeIf { it.getPath().isNotEmpty() } ?: return
        val modemSettingsRequest = Message(true, 16646157, modemSettingsGroup.getPath())
        // The reply is resolved against the same group, so the callback receives the group along
        // with the activity and fragment.
        activity.connection?.send(modemSettingsRequest, ModemSettingsCallback(modemSettingsGroup, activity, this))
    }

    /**
     * Resolves the reply into a form and reads its wired and wireless entries. Each entry is
     * queried at its definition's path only when it has a raw value and that path is non-empty; a
     * missing path becomes an empty array, so no query is sent.
     */
    private class ModemSettingsCallback(private val g: MenuMap, private val activity: NorlarixActivity, private val f: RouterFragment): Function1<Message, Unit> {
        override fun invoke(rep: Message) {
            val modemSettings = Form.fromResolved(rep, g, false)
            val wiredSettings = modemSettings.findPropertyEntry(NovaNet.ModemSettings.WIRED)
            val wirelessSettings = modemSettings.findPropertyEntry(NovaNet.ModemSettings.WIRELESS)
            val wiredIfaces: IntArray = wiredSettings.getDef().getPath() ?: intArrayOf()
            val wirelessIfaces: IntArray = wirelessSettings.getDef().getPath() ?: intArrayOf()
            if (wiredSettings.getRawValue() != null && wiredIfaces.isNotEmpty()) {
                val query = Message(true, 16646148, wiredIfaces)
                activity.connection?.send(query, WiredIfaceCallback(activity, f))
            }
            if (wirelessSettings.getRawValue() != null && wirelessIfaces.isNotEmpty()) {
                val query = Message(true, 16646148, wirelessIfaces)
                activity.connection?.send(query, WirelessIfaceCallback(activity, f))
            }
        }
    }

    /**
     * Stores each returned object by its index, so a later reply replaces objects with the same
     * index.
     */
    private class WiredIfaceCallback(private val activity: NorlarixActivity, private val f: RouterFragment): Function1<Message, Unit> {
        override fun invoke(rep: Message) {
            rep.stdObjects.forEach {
                activity.routerData().wiredModemIfaces.put(it.index, it)
            }
            // The rows are rebuilt with the interface rows (rebuildItems alone drops them), on the
            // UI thread with their notice, so the list never lays out rows it was not told of.
            activity.runOnUiThread {
                f.reloadAdapter()
                f.getAdapter()?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Same flow as the wired callback, but into the wireless map.
     */
    private class WirelessIfaceCallback(private val activity: NorlarixActivity, private val f: RouterFragment): Function1<Message, Unit> {
        override fun invoke(rep: Message) {
            rep.stdObjects.forEach {
                activity.routerData().wirelessModemIfaces.put(it.index, it)
            }
            activity.runOnUiThread {
                f.reloadAdapter()
                f.getAdapter()?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Saves the guest SSID under the "guestssid" stat, or an empty string when the field is
     * absent. reloadAdapter compares interface SSIDs against this stat to decide whether a bridge
     * counts as connected.
     */
    private fun requestGuestSsid() {
        val get = Message(true, 16646157, intArrayOf(120, NovaQs.SETTINGS))
        norlarixActivity?.connection?.sendRequest(get) {
            ConnectionService.putStat(
                "guestssid",
                it.get(NovaQs.GUEST_SSID, "")
            )
        }
    }

    /**
     * Looks first in files/rbimages for a cached image. If none is found, asks a web service for
     * matching products, picks the closest one, downloads its small image and caches it as
     * "<product_code>.png".
     */
    private fun loadRouterImage() {
        val boardName = (ConnectionService.session.boardName ?: "")
        val routerModel = (ConnectionService.session.displayName ?: "")
        // Without a board name there is nothing to match, so it returns before touching the disk
        // or the network.
        if (boardName.isEmpty()) {
            return
        }
        val activity = this.norlarixActivity ?: return
        val requiredDir = File(activity.filesDir.absolutePath + "/rbimages/")
        if (!requiredDir.exists()) {
            requiredDir.mkdir()
        }
        // Matches when the file name without its extension contains the board name. For example,
        // board "X1" matches "X1-plus.png", and the first match ends the method.
        requiredDir.listFiles()!!.forEach {
            val boardNameFilename = if (it.name.contains(".")) {
                it.name.substring(0, it.name.lastIndexOf(".")) }
                else { it.name }
            if (boardNameFilename.contains(boardName)) {
                imageLoaded = true
                setRouterImage(Drawable.createFromPath(it.absolutePath))
                return
            }
        }
        // Asks for products whose label is like the board name or like the display name.
        val imageQuery = JSONObject()
            .put("operator", "or")
            .put("condition", JSONArray()
                .put(JSONObject().put("field", "label").put("operatorKey", "like").put("value", boardName))
                .put(JSONObject().put("field", "label").put("operatorKey", "like").put("value", routerModel)))
        // Reuses the queue if it exists; otherwise creates it once and keeps it in imageQueue.
        val queue = imageQueue ?: Volley.newRequestQueue(activity).also { imageQueue = it }
        Log.d("WBF", "Load router image: $boardName, $routerModel")
        val myRequest = JsonObjectRequest(Request.Method.POST, "https://api.vendor.example/api/service/parameters?x_service=SERVICE_KEY_PLACEHOLDER&is_history=&is_active=", imageQuery,
            { response: JSONObject ->
                if (response.getInt("status") == 200) {
                    val data = response.getJSONArray("data")
                    // Exact board match, otherwise the closest one by character differences.
                    var bestChoice: JSONObject? = null
                    var bestGuess: JSONObject? = null
                    var leastEdits = Int.MAX_VALUE
                    for (i in 0 until data.length()) {
                        val model = (data.get(i) as JSONObject)
                        val modelId2 = model.getString("product_code")
                        val modelId = modelId2.split("&").first()
                        val modelName = model.getString("product_name")
                        // Counts length difference plus the positions, over the board name's
                        // length, where characters differ. Only the product code before the first
                        // "&" is compared. For example, board "AB12" against code "AB13X&v" gives
                        // 1 + 1 = 2.
                        var edits = Math.abs(boardName.length - modelId.length)
                        for (j in boardName.indices) {
                            if (boardName.getOrNull(j) != modelId.getOrNull(j)) {
                                edits += 1
                            }
                        }
                        when {
                            // An exact code ends the search. A product name equal to the display
                            // name becomes the guess with a score of 0, which only a later exact
                            // code can beat.
                            edits == 0 -> {
                                bestChoice = model
                                break
                            }
                            modelName == routerModel -> {
                                bestGuess = model
                                leastEdits = 0
                            }
                            edits < leastEdits -> {
                                leastEdits = edits
                                bestGuess = model
                            }
                        }
                    }
                    // A guess is used only when it is within 3 differences; otherwise no image is
                    // fetched.
                    if (bestChoice == null && bestGuess != null) {
                        if (leastEdits <= 3) {
                            bestChoice = bestGuess
                        }
                    }
                    // A chosen product missing the code, the images object or a small image entry
                    // throws JSONException, and the result is null, so no download happens.
                    val routerImage: Pair<String, String>? = try {
                        if (bestChoice != null) {
                            val modelId = bestChoice.getString("product_code")
                            bestChoice.getString("product_name")
                            val imagePair = bestChoice.getJSONObject("images")
                            val imageURL = imagePair.getJSONArray("small").getString(0)
                            Pair(modelId, imageURL)
                        } else {
                            null
                        }
                    } catch (e: JSONException) {
                        null
                    }
                    // Secondary request for image.
                    val imageDirPath = File(activity.filesDir.absolutePath + "/rbimages/").canonicalPath + File.separator
                    val imageInsideDir = routerImage != null &&
                        File("${activity.filesDir.absolutePath}/rbimages/${routerImage.first}.png").canonicalPath.startsWith(imageDirPath)
                    if (routerImage != null && imageInsideDir) {
                        // Fetches the image with an empty header map, writes the bytes to the
                        // cache file, then shows the image from that file.
                        val imageReq = ByteRequest(
                            Request.Method.GET, routerImage.second, { bytes: ByteArray ->
                                val path = "${activity.filesDir.absolutePath}/rbimages/${routerImage.first}.png"
                                val fos = FileOutputStream(path)
                                fos.write(bytes)
                                fos.close()
                                setRouterImage(Drawable.createFromPath(path))
                                this.imageLoaded = true
                            }, { _: VolleyError ->
                                Log.w("RBImg", "IMAGE request failed: ${routerImage.second}")
                                this.imageLoaded = true
                            }, HashMap()
                        )
                        queue.add(imageReq)
                    }
                    // Marks the load as finished whenever both names are known, even while the
                    // download is still pending or was skipped.
                    if (boardName.isNotEmpty() && routerModel.isNotEmpty()) {
                        imageLoaded = true
                    }
                }
            },
            { _: VolleyError ->
                Log.w("RBImg", "request failed")
                imageLoaded = true
            }
        )
        queue.add(myRequest)
    }

    /**
     * Opens the activity's drawer, if the activity and its drawer exist.
     */
    private class MenuListener(private val f: RouterFragment): View.OnClickListener {
        override fun onClick(v: View?) {
            f.norlarixActivity?.drawerLayout?.openDrawer(3)
        }
    }

    /**
     * Ends the session by finishing the host activity with an empty message.
     */
    private class DisconnectListener(private val f: RouterFragment): View.OnClickListener {
        override fun onClick(v: View?) {
            f.norlarixActivity?.finishWithMessage("")
        }
    }

    /**
     * The flag is set before the collapse, so later version replies keep the bar hidden.
     */
    private class UpdateBarDismissListener(private val f: RouterFragment): View.OnClickListener {
        override fun onClick(v: View?) {
            f.barDismissed = true
            ViewAnimations.collapse(f.updateBarContainer)
        }
    }

    /**
     * Tapping the bar opens the reboot dialog.
     */
    private class UpdateBarListener(private val f: RouterFragment): View.OnClickListener {
        override fun onClick(v: View?) {
            f.showRebootDialog()
        }
    }

    /**
     * Sends the reboot request. When it answers, a background thread polls the reboot status about
     * every 500 ms until the reply's state is no longer 2, and the dialog's negative button
     * becomes an abort.
     */
    private class RebootListener(private val dialog: AlertDialog, private val activity: NorlarixActivity, private val f: RouterFragment): View.OnClickListener {
        /** Fired when the 'reboot' button is tapped. Reboots the router. */
        override fun onClick(v: View?) {
            // Request reboot of device.
            val rebootRequest = Message(true, 3, intArrayOf(24, 24))
            val request = PendingRequest(rebootRequest)
            request.setCallback {
                Thread {
                    // [0] reboot in progress, [1] status flag, [2] not cancelled
                    val status = booleanArrayOf(true, false, true)
                    activity.runOnUiThread {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).visibility = View.GONE
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.abort)
                        // Abort sends a cancel request, and its reply clears status[0] to end the
                        // loop. status[2] is cleared at once, so the thread does not finish the
                        // activity with the rebooted message.
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                            val cancelRequest = Message(true, 2, intArrayOf(24, 24))
                            activity.connection?.sendRequest(cancelRequest) {
                                status[0] = false
                            }
                            status[2] = false
                            dialog.dismiss()
                        }
                    }
                    // Each pass sends one status request without waiting for its answer, so
                    // replies can overlap while the loop sleeps.
                    while (status[0]) {
                        // If the connection is gone, the activity is finished with an empty
                        // message and the thread stops.
                        if (activity.connection == null) {
                            activity.finishWithMessage("")
                            return@Thread
                        }
                        val statusRequest = Message(true, 16646157, intArrayOf(24, 24))
                        activity.connection?.send(statusRequest, RebootStatusCallback(status, activity, dialog))
                        try {
                            Thread.sleep(500)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    }
                    // Waits one more second after polling stops before finishing the activity.
                    try {
                        Thread.sleep(1000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    // Reboot was not cancelled.
                    if (status[2]) {
                        activity.finishWithMessage(f.getString(R.string.router_rebooted))
                    }
                }.start()
            }
            activity.connection?.sendHandler(request)
        }
    }

    /**
     * Sets status[0] only when the reply's state is exactly 2; a missing state stops polling.
     * status[1] comes from the status flag, defaulting to false.
     */
    private class RebootStatusCallback(
        private val status: BooleanArray, private val activity: NorlarixActivity, private val dialog: AlertDialog
    ): Function1<Message, Unit> {
        override fun invoke(rsp: Message) {
            val state = rsp.findField(NovaReboot.STATE).int
            status[0] = state != null && state == 2
            status[1] = rsp.getBoolean(Nova.STATUS_FLAG, false)
            activity.runOnUiThread {
                dialog.setMessage(rsp.findField(NovaReboot.MESSAGE).toString())
                val running = status[0]
                // Stopped with the flag set turns the negative button into a do-nothing Close;
                // still running shows the refreshing title; any other state shows the reboot
                // title.
                if (!running && status[1]) {
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.close)
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener { }
                } else if (running) {
                    dialog.setTitle(R.string.refreshing)
                } else {
                    dialog.setTitle(R.string.router_reboot_do)
                }
            }
        }
    }

    /**
     * Offers the reboot dialog only when isFlag7 holds on the router data; otherwise it shows a
     * short toast and returns.
     */
    fun showRebootDialog() {
        val activity = this.norlarixActivity ?: return
        if (activity.routerData().isFlag7()) {
            val dialog = AlertDialog.Builder(activity, R.style.AlertDialogTheme)
            dialog.setTitle(R.string.router_reboot)
            dialog.setMessage(" ")
            dialog.setPositiveButton(R.string.ok, null) // disable automatic dismissal
            dialog.setNegativeButton(R.string.cancel, null)
            val routerDialog = dialog.create()
            routerDialog.setCancelable(false)
            // The dialog's buttons exist only after it is shown, so the reboot listener is
            // attached here, replacing the default listener that would close the dialog.
            routerDialog.setOnShowListener {
                routerDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(RebootListener(
                    routerDialog,
                    activity,
                    this@RouterFragment
                ))
            }
            routerDialog.show()
        } else {
            Toast.makeText(activity, R.string.no_capsman_config, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_router, container, false)
        if (MainActivity.isCrashOptedIn()) {
            FirebaseCrashlytics.getInstance().setCustomKey("last_UI_fragment", "WMF")
        }
        // Without router data the activity is finished and the bare layout is returned, before any
        // view binding or request.
        norlarixActivity = activity as NorlarixActivity?
        if (norlarixActivity?.routerData() == null) {
            norlarixActivity?.finish()
            return rootView
        }
        norlarixActivity?.toolbar?.title = ConnectionService.session.boardName
        norlarixActivity?.toolbar?.subtitle = ""
        recyclerView = rootView.findViewById(R.id.recyclerView)
        collapsingToolbar = rootView.findViewById(R.id.collapsing_toolbar_layout)
        appBarLayout = rootView.findViewById(R.id.collapsing_toolbar_appbarlayout)
        toolbarTitle = rootView.findViewById(R.id.vTitle)
        routerName = rootView.findViewById(R.id.rbDisplayName)
        routerIdentityName = rootView.findViewById(R.id.rbIdentity)
        routerVersion = rootView.findViewById(R.id.rbVersion)
        routerModel = rootView.findViewById(R.id.rbModel)
        menuImage = rootView.findViewById(R.id.menuImage)
        disconnectImage = rootView.findViewById(R.id.disconnectImage)
        routerImage = rootView.findViewById(R.id.routerImage)
        updateBarDismissButton = rootView.findViewById(R.id.updateBarDismissButton)
        updateBarClickable = rootView.findViewById(R.id.updateBarClickable)
        updateBarContainer = rootView.findViewById(R.id.updateBarContainer)
        updateBarText = rootView.findViewById(R.id.updateBarText)
        // The bar starts hidden, and only a version reply can show it.
        updateBarContainer.visibility = View.GONE
        updateBarDismissButton.setOnClickListener(UpdateBarDismissListener(this))
        updateBarClickable.setOnClickListener(UpdateBarListener(this))
        menuImage.setOnClickListener(MenuListener(this))
        disconnectImage.setOnClickListener(DisconnectListener(this))
        // Reads the scroll range on the first offset event. When the bar is fully collapsed
        // (offset equals minus the range, for example -300 with a range of 300), the title shows
        // the display name; on the first event away from that state it is cleared.
        appBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            private var isShown = true
            private var scrollRange = -1
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout?.totalScrollRange ?: -1
                }
                if (scrollRange + verticalOffset == 0) {
                    // Show routerboard model name.
                    toolbarTitle.text = ConnectionService.session.displayName
                    isShown = true
                } else if (isShown) {
                    toolbarTitle.text = ""
                    isShown = false
                }
            }
        })
        val routerBoardIdentity = ConnectionService
        // Populate text fields.
        routerName.text = routerBoardIdentity.session.displayName
        routerIdentityName.text = "${getString(R.string.identity)}: ${routerBoardIdentity.session.identity}"
        routerVersion.text = "${getString(R.string.version)}: ${routerBoardIdentity.session.version}"
        routerModel.text = "${getString(R.string.model)}: ${routerBoardIdentity.session.boardName}"
        recyclerView?.setHasFixedSize(true)
        recyclerView?.layoutManager = LinearLayoutManagerWrapper(norlarixActivity, RecyclerView.VERTICAL, false)
        // Computed before the default "check" value is stored. On the first visit the stat is
        // absent and reads as "false", so interface detection is requested in the startup sequence
        // below.
        val modemDetect = routerBoardIdentity.getStat("detect", "false") != "false"
        if (!routerBoardIdentity.hasStat("detect")) {
            routerBoardIdentity.putStat("detect", "check")
            routerBoardIdentity.putStat("detects", "0")
        }
        // The adapter is attached before the connection check, so the list exists even when no
        // request can be sent.
        adapter = RouterAdapter(this)
        recyclerView?.adapter = adapter
        // With no connection, nothing is requested and no image is loaded.
        if (norlarixActivity?.connection == null) {
            return rootView
        }
        requestGuestSsid()
        // When bit 0x40 of the session flags is clear, the startup sequence is skipped entirely.
        if ((routerBoardIdentity.session.flags and 0x40) == 0) {
            norlarixActivity?.runOnUiThread { }
        } else {
            // Runs the steps in order, with short delays between them to space the requests.
            // Version info is read again at the end, after the modem settings request has gone
            // out.
            norlarixActivity?.coroutineScope()?.launch {
                refreshRouterInfo()
                delay(100)
                if (!modemDetect) {
                    requestRouterInterfaces()
                    delay(100)
                }
                runRouterCheck()
                refreshModemSettings()
                delay(500)
                refreshRouterInfo()
            }
        }
        // The router image is loaded whichever branch was taken above.
        loadRouterImage()
        return rootView
    }

    /**
     * Stops the image queue's dispatchers and clears the field, so a later loadRouterImage would
     * build a new queue.
     */
    override fun onDestroy() {
        imageQueue?.stop()
        imageQueue = null
        super.onDestroy()
    }

    /**
     * Cancelling the timer here stops the one-second uplink refresh while the screen is hidden.
     */
    override fun onPause() {
        norlarixActivity?.setPaused(true)
        timer?.cancel()
        timer = null
        super.onPause()
    }

    /**
     * Order here: start detection, request the interface list, mark the activity resumed, rebuild
     * the rows, refresh the menu, then start the timer. Any earlier timer is cancelled first, so
     * two timers never run together.
     */
    override fun onResume() {
        requestRouterInterfaces()
        refreshInterfaceList()
        norlarixActivity?.setPaused(false)
        reloadAdapter()
        norlarixActivity?.refreshMenu()
        timer?.cancel()
        timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                refreshUplinks()
                getNorlarixActivity()?.runOnUiThread {
                    getAdapter()?.notifyDataSetChanged()
                }
            }
        }
        refreshTask = task
        // First run after 1 s, then every 1 s on the timer's own thread; the list redraw is posted
        // to the UI thread.
        timer?.scheduleAtFixedRate(task, 1000, 1000)
        super.onResume()
    }

    /**
     * Rebuilds the base rows, refreshes each existing interface row's payload from
     * routerData().interfaces, and marks rows whose interface is no longer there. It then adds
     * rows for the interfaces not already shown, removes the marked rows, and sorts.
     */
    fun reloadAdapter() {
        val idsToReload = ArrayList<Int>()
        val interfaces = ArrayList<Int>()
        if (adapter != null) {
            adapter?.rebuildItems()
            adapter!!.getItems().forEach {
                if (it.second.type == RouterAdapter.ItemType.INTERFACE) {
                    val id = it.second.payload.index
                    interfaces.add(id)
                    val knownInterfaces = norlarixActivity?.routerData()?.interfaces
                    if (knownInterfaces != null && knownInterfaces.indexOfKey(id) >= 0) {
                        it.second.payload = norlarixActivity!!.routerData().interfaces.get(id)
                    } else {
                        idsToReload.add(id)
                    }
                }
            }
        }
        val remainingInterfaces = ArrayList<Pair<Int, Message>>()
        val overlayInterfaces = ArrayList<Pair<Int, Message>>()
        val allInterfaces = ArrayList<Message>()
        norlarixActivity?.routerData()?.interfaces?.valueIterator()?.forEach {
            allInterfaces.add(it)
        }
        // New rows take keys from 402 upward. For example, three added rows get 402, 403 and 404:
        // non-bridge ones first in map order, then bridges with guest links, then the remaining
        // bridges.
        var adapterIndex = 402
        var reQueued = false
        for (iface in allInterfaces) {
            val ifaceId = iface.index
            // Objects with index -1 are never given a row.
            if (ifaceId == -1) {
                continue
            }
            if (!interfaces.contains(ifaceId)) {
                val type = iface.findField(Nova.U32Value(65537)).int!!
                // Types 35 and 68 take the bridge path, and only when the session has wireless
                // caps; 68 is also treated as LTE.
                val isBridge = type == 35 || type == 68
                val isLTE = type == 68
                val isAutoSet = isLTE && iface.getInteger(NovaWave2.MODE, -1) == 0
                if (isBridge) {
                    if (ConnectionService.session.hasWirelessCaps()) {
                        val slaveCount = iface.findField(NovaWlan.STATE).int
                        val hasSlaves = slaveCount != null && slaveCount == 0
                        val sortBy = iface.findField(Nova.BOOL_ATTR_4).bool
                        val connected = iface.findField(NovaWlan.SSID).toString() == ConnectionService.getStat("guestssid")
                        val guestLinks = iface.findField(NovaWlan.PRIORITY).int!!
                        val hasGuests = guestLinks > 0
                        // An LTE interface qualifies only with a non-empty name and non-empty MAC
                        // bytes; any other bridge passes this test.
                        val hasLTESettings = if (isLTE) {
                            val apn = iface.getString(NovaDevice.LNAME, "")
                            apn.isNotEmpty() && iface.getByteArrayOrDefault(NovaWave2.IFACE_PHYMACADDR, byteArrayOf()).isNotEmpty()
                        } else {
                            true
                        }
                        // A bridge row is added when its STATE is not 0, or when BOOL_ATTR_4 is
                        // false and it is the guest SSID, an auto-set LTE or has guest links. For
                        // example, STATE 0, BOOL_ATTR_4 false and an SSID equal to the guest SSID
                        // adds the row.
                        if ((!hasSlaves || !sortBy && (connected || isLTE && isAutoSet || hasGuests)) && hasLTESettings) {
                            // A PRIORITY above 0 puts the bridge in the group that is added before
                            // the others.
                            if (hasGuests) {
                                remainingInterfaces.add(Pair(guestLinks, iface))
                            } else {
                                overlayInterfaces.add(Pair(guestLinks, iface))
                            }
                        }
                    }
                } else {
                    if (adapter != null) {
                        adapter!!.addDataItem(adapterIndex, iface)
                        adapterIndex++
                    }
                }
            }
            reQueued = true
        }
        remainingInterfaces.sortWith(InterfaceComparator())
        overlayInterfaces.sortWith(InterfaceComparator())
        for (iface in remainingInterfaces) {
            if (adapter != null) {
                adapter!!.addDataItem(adapterIndex, iface.second)
                adapterIndex++
            }
        }
        for (iface in overlayInterfaces) {
            if (adapter != null) {
                adapter!!.addDataItem(adapterIndex, iface.second)
                adapterIndex++
            }
        }
        // Removes rows whose interface was missing from routerData().interfaces when the rows were
        // checked above.
        idsToReload.forEach {
            adapter?.removeItem(it)
        }
        // Sorts whenever at least one interface object was looked at, including ones skipped or
        // already shown.
        if (reQueued) {
            adapter?.sortItems()
        }
    }

    /**
     * Only rebuilds the base rows; interface rows are not re-added here.
     */
    fun reloadAdapterPublic() {
        adapter?.rebuildItems()
    }

    /**
     * When the first pair's key is 0, compares by device name; otherwise by key difference, for
     * example 2 against 5 gives -3.
     */
    private class InterfaceComparator: Comparator<Pair<Int, Message>> {
        override fun compare(o1: Pair<Int, Message>, o2: Pair<Int, Message>): Int {
            return if (o1.first == 0) {
                val name1 = o1.second.findField(NovaDevice.UNAME).toString()
                val name2 = o2.second.findField(NovaDevice.UNAME).toString()
                name1.compareTo(name2)
            } else {
                o1.first - o2.first
            }
        }
    }

    /**
     * Builds a root menu action from the activity's items, with "user@host" as its description and
     * a logout row added last. It then puts a new drawer fragment into menuFrame, on the back
     * stack.
     */
    fun showMenu(activity: NorlarixActivity) {
        val item = MenuFragment.MenuAction()
        item.children.addAll(activity.menuItems())
        item.title = ""
        val user = activity.connection?.username
        val host = activity.connection?.getAddress2()
        item.description = "$user@$host"

        val logout = MenuFragment.MenuAction(MenuFragment.RowType.disconnect)
        logout.title = activity.getString(R.string.wb_exit_sm)
        logout.icon = MenuIcon(R.drawable.ic_exit)
        item.children.add(logout)

        val drawer = MenuFragment()
        drawer.setNorlarixActivity(activity)
        drawer.action = item
        drawer.adapter?.notifyDataSetChanged()

        val t = activity.supportFragmentManager.beginTransaction()
        t.replace(R.id.menuFrame, drawer)
        t.addToBackStack(null)
        // commitAllowingStateLoss lets the transaction go through even after the activity has
        // saved its state.
        t.commitAllowingStateLoss()
    }

    fun getNorlarixActivity(): NorlarixActivity? {
        return norlarixActivity
    }

    fun getAdapter(): RouterAdapter? {
        return adapter
    }

    fun getInetIfaces(): SparseArray<List<String>> {
        return inetIfaces
    }

    /**
     * Joins an index's addresses with ", ", for example two addresses become "a, b"; an unknown
     * index gives an empty string.
     */
    fun getInterfaceAddresses(id: Int): String {
        return inetIfaces.get(id, ArrayList()).joinToString(", ")
    }

    fun getInterfaceNames(): SparseArray<String> {
        return interfaceNames
    }

    /** The uplinks' objects anew, with their byte counters, whose growth the traffic row shows. */
    private fun refreshUplinks() {
        // This is the service manager's own array, so the puts below update it in place. With no
        // uplinks, no request is sent.
        val uplinks = getRouterInterfaces()
        if (uplinks.size() == 0) {
            return
        }
        val request = Message(true, 16646148, intArrayOf(20, 0))
        request.setField(Nova.REQUEST_FLAGS, 2)
        norlarixActivity?.connection?.sendRequest(request) { rsp ->
            norlarixActivity?.runOnUiThread {
                rsp.stdObjects.forEach {
                    // Only indexes already held are replaced; objects for other interfaces in the
                    // reply are ignored.
                    if (uplinks.indexOfKey(it.index) >= 0) {
                        uplinks.put(it.index, it)
                    }
                }
                // drawn at once, so a point's time is when its counters came
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Returns a new empty array when there is no connection or service manager.
     */
    fun getRouterInterfaces(): SparseArray<Message> {
        return norlarixActivity?.connection?.getServiceManager()?.internetInterfaces ?: SparseArray()
    }

    fun getUpdateNotice(): String {
        return updateNotice
    }

    fun getFirmwareNotice(): String {
        return firmwareNotice
    }

    /**
     * A null drawable leaves the view unchanged. The tint is cleared so the image shows its own
     * colors.
     */
    fun setRouterImage(drawable: Drawable?) {
        if (drawable != null) {
            routerImage.imageTintList = null
            routerImage.setImageDrawable(drawable)
            routerImage.visibility = View.VISIBLE
        }
    }

    /**
     * Sends two requests: the router identity, stored on the service manager, and the full
     * interface listing.
     */
    private fun refreshInterfaceList() {
        if (norlarixActivity != null) {
            val testReq = Message(true, 16646157, intArrayOf(24, 1))
            norlarixActivity?.connection?.sendRequest(testReq) {
                this.norlarixActivity?.connection?.getServiceManager()?.identity = it.findField(NovaSystem.IDENTITY).toString()
                norlarixActivity?.runOnUiThread {
                    this.adapter?.notifyDataSetChanged()
                }
            }
            // The router's interfaces of the types the home draws a row for (58, 35 and 68) as
            // routerData().interfaces, which reloadAdapter turns into the interface rows.
            val listRequest = Message(true, 16646148, intArrayOf(20, 0))
            norlarixActivity?.connection?.sendRequest(listRequest) { rsp ->
                norlarixActivity?.runOnUiThread {
                    // Returns without changes if the activity or its router data is gone by the
                    // time the reply arrives.
                    val interfaces = norlarixActivity?.routerData()?.interfaces ?: return@runOnUiThread
                    // Cleared before refilling, so interfaces missing from this reply lose their
                    // rows in reloadAdapter.
                    interfaces.clear()
                    rsp.stdObjects.filter { it.getIntOrDefault(Nova.U32Value(65537), -1) in intArrayOf(58, 35, 68) }
                        .forEach { interfaces.put(it.index, it) }
                    reloadAdapter()
                    adapter?.notifyDataSetChanged()
                }
            }
        }
    }
}
