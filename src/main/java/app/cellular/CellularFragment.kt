package app.cellular

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.codes.AttributeCodes
import app.codes.NovaValue
import app.config.ConfigParser
import app.dns.DnsParser
import app.fragment.BaseFragment
import app.menu.message.Message
import app.qrscan.QrScannerDialog
import app.resources.ResourceIds
import app.ui.binding.ItemCardBinding
import app.ui.binding.PageDetailBinding
import app.ui.binding.SettingsBinding
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.garlevan.android.tikapp.activities.MainActivity
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.nio.ByteBuffer
import java.util.HashMap
import java.util.LinkedHashSet
import java.util.Timer
import java.util.TimerTask

class CellularFragment : BaseFragment() {
    private lateinit var binding: SettingsBinding

    private var connectivityManager: ConnectivityManager? = null

    private val requestTypes = intArrayOf(20, 61)

    /**
     * Separate timers give status and DNS polling their own threads, so a slow DNS/connect run
     * does not delay the 200 ms status poll. Cancelling a task leaves the timer usable for the
     * next task.
     */
    private val statusTimer = Timer()
    private val dnsTimer = Timer()

    private var dnsPollTask: TimerTask? = null

    private var statusPollTask: TimerTask? = null

    private var prompt: EsimProfileDialog? = null

    private var dialog: AlertDialog? = null

    var switchOff = false

    private var cellNetwork: Network? = null

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private val sockets = HashMap<Int, SocketRelay>()

    /**
     * A set drops repeated messages, since polls can report the same error more than once.
     */
    private val errors = LinkedHashSet<String>()

    override fun refresh() {
        confirmExit(false)
    }

    private fun resetState() {
        errors.clear()
        // prompt is nulled so the next session can create a new dialog.
        dialog?.dismiss()
        prompt = null
        dialog = null
        activity?.runOnUiThread(Runnable { clearStatusOnUi() })
    }

    private fun clearStatusOnUi() {
        updateStatus("", true, false)
    }

    // Exit cellular screen
    private fun confirmExit(forceOut: Boolean) {
        // Counts relays still running. With none running, or when forced, the screen closes at
        // once. Otherwise the user is asked, and confirming re-enters with forceOut = true.
        var sockets = 0
        if (!this.sockets.isEmpty()) {
            for ((_, socket) in synchronized(this.sockets) { HashMap(this.sockets) }) {
                if (!socket.isStopped) {
                    sockets++
                }
            }
        }
        if (sockets <= 0 || forceOut) {
            stopSockets()
            requireFragmentManager().popBackStack()
        } else {
            AlertDialog.Builder(context)
                .setTitle(ResourceIds.close_dialog_title)
                .setMessage(ResourceIds.close_dialog_message)
                .setNegativeButton(ResourceIds.cancel, null)
                .setPositiveButton(ResourceIds.confirm) {
                        _: DialogInterface, _: Int -> 
                            confirmExit(true) }
                .show()
        }
    }

    private fun stopSockets() {
        for ((_, socket) in synchronized(sockets) { HashMap(sockets) }) {
            socket.hangUp()
        }
    }

    private fun sendRequest(activate: Boolean) {
        val text = binding.firstInputLayout.editText?.text.toString()
        val tag = if (activate) 1026 else 1018
        val message = Message(
            true, 
            tag, 
            requestTypes)
        message.setStringField(AttributeCodes.ValueCodes.LOGIN, text)
        message.setBooleanField(AttributeCodes.ValueCodes.DARK_MODE, binding.optionSwitch.isChecked)
        message.setBooleanField(AttributeCodes.ValueCodes.NOTIFICATIONS, binding.mainSwitch.isChecked)
        val handler = ConfigParser.handler
        // Send start request to cellular service
        handler.send(message) { response ->
            if (response.hasIdentity()) {
                // An activate request answered with this one status is retried once as a
                // deactivate request. The retry passes false, so this branch cannot fire again and
                // the retry cannot loop.
                if (response.errorCode == 16646153 && activate) {
                    // Activation failed with this status, retry with deactivate
                    sendRequest(false)
                } else {
                    reportError(response.errorMessage)
                }
            } else {
                // Only a reply without identity starts polling. Restarting cancels any earlier
                // task first, so repeated sessions do not stack pollers.
                restartPolling()
                restartDnsLookup()
            }
        }
        setControlsEnabledAsync(false)
    }

    private fun getConnectivityManager(): ConnectivityManager? {
        if (connectivityManager == null) {
            // Looked up once from the application context and cached.
            connectivityManager = activity?.applicationContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        }
        return connectivityManager
    }

    private fun findCellNetwork(manager: ConnectivityManager): Network? {
        val networks = manager.allNetworks
        for (network in networks) {
            val capabilities = manager.getNetworkCapabilities(network)
            if (capabilities != null 
                && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            ) {
                return network
            }
        }
        return null
    }

    // Poll service for hostnames
    private fun startDnsLookup() {
        val task = (object : TimerTask() {
            override fun run() {
                val request = Message(
                    true, 
                    1023, 
                    requestTypes)
                ConfigParser.handler.send(request) { response ->
                    if (response.hasIdentity()) {
                        reportError(response.errorMessage)
                    } else {
                        val hostIds = response.getIntArrayOrDefault(AttributeCodes.ValueCodes.ID_LIST, intArrayOf())
                        val hostNames = response.getStringArrayOrDefault(AttributeCodes.ValueCodes.DNS_NAMES, arrayOf<String>())
                        // IDs and host names are paired by index.
                        for (i in hostIds.indices) {
                            val id = hostIds[i]
                            val hostname = hostNames[i]
                            connectToHost(hostname, id)
                        }
                    }
                }
            }
        })
        dnsPollTask = task
        // First run is immediate, then every 250 ms.
        dnsTimer.schedule(
            task, 
            0L, 
            250L)
    }

    private fun startStatusPolling() {
        val task = object : TimerTask() {
            override fun run() {
                // Poll cellular service for info request ID or status updates
                val request = Message(
                    true, 
                    1019, 
                    requestTypes)
                val currentPrompt = prompt
                // Once the user has answered the dialog, every later status poll carries the
                // answer ("y" or "n"). Before that, status is blank and the poll is sent without
                // it.
                if (currentPrompt != null && !currentPrompt.status.isNullOrBlank()) {
                    val dialogStatus = Message()
                    dialogStatus.setField(NovaValue.STRING_CODE_101, prompt?.status ?: "")
                    request.setField(NovaValue.MESSAGE_ATTR_8, dialogStatus)
                }
                val handler = ConfigParser.handler
                handler.send(request) { response ->
                    var status = response.getStringOrDefault(NovaValue.STRING_ATTR_4, "Unknown status")
                    // On error, report it and stop polling
                    if (response.hasIdentity()) {
                        reportError(response.errorMessage)
                    } else {
                        var complete = false
                        if (response.getBooleanOrDefault(NovaValue.BOOL_ATTR_5, false)) {
                            complete = true
                            // Final result, check the status text for failures
                            val statusLower = status.lowercase()
                            // Failure of a final result is detected only from the status text,
                            // case-insensitively. Returning here skips the status update, because
                            // reportError has already shown the error.
                            if (statusLower.contains("failed") 
                                || statusLower.contains("error") 
                                || statusLower.contains("didn't") 
                                || statusLower.contains("cancelled")
                            ) {
                                reportError(status)
                                return@send
                            } else {
                                // Show the completion notice dialog
                                showNotice()
                            }
                        } else {
                            // Else not final results, ask info and update status
                            val hasField = response.hasField(NovaValue.MESSAGE_ATTR_8)
                            if (hasField) {
                                // The dialog is built only once per session. prompt stays non-null
                                // until resetState, so later replies carrying MESSAGE_ATTR_8 only
                                // reuse its prompt text as the status.
                                if (prompt == null) {
                                    prompt = EsimProfileDialog(response)
                                    status = prompt!!.prompt
                                    // Ask the user to confirm
                                    showPrompt(prompt!!)
                                } else {
                                    // Already rendered dialog window, keep the last status (same as prompt)
                                    status = prompt!!.prompt
                                }
                                // keep polling after confirm dialog result
                            }
                        }
                        activity?.runOnUiThread(Runnable { updateStatusOnUi(status, complete) })
                        // If complete, stop sockets
                        if (complete) {
                            dnsPollTask?.cancel()
                            stopSockets()
                            statusPollTask?.cancel()
                            setControlsEnabledAsync(true)
                        }
                    }
                }
            }
        }
        statusPollTask = task
        // First run is immediate, then every 200 ms.
        statusTimer.schedule(
            task, 
            0L, 
            200L)
    }

    private fun connectToHost(hostname: String, hostId: Int) {
        // Copied to a local so the value stays fixed for this call even if the network callback
        // reassigns the field.
        val cellNetwork = cellNetwork
        var connected = false
        if (cellNetwork != null) {
            // Resolve hostname to IP address and make sure socket is connected
            val ipAddress = try {
                resolveHost(hostname, cellNetwork)
            } catch (ex: IOException) {
                reportError(ex.localizedMessage ?: "Failed to resolve host $hostname")
                return
            }
            if (ipAddress == null) {
                reportError("Failed to resolve host $hostname")
                return
            } else {
                val socket: Socket
                try {
                    socket = cellNetwork.getSocketFactory().createSocket()
                } catch (ex: SocketException) {
                    reportError(ex.localizedMessage ?: "Failed to create socket")
                    return
                }
                // Connect to cellular node (the system property app.cellular.host.port names another port)
                try {
                    socket.connect(InetSocketAddress(ipAddress, Integer.getInteger("app.cellular.host.port", 443)))
                } catch (ex: IOException) {
                    socket.close()
                    reportError(ex.localizedMessage ?: "Failed to connect to $hostname")
                    return
                }
                if (socket.isConnected) {
                    val socketRelay = SocketRelay(
                        hostId, 
                        socket,
                        false) {
                        message, error -> if (error) reportError(message) }
                    // Relays are keyed by host ID, so a later relay for the same ID replaces the
                    // map entry.
                    synchronized(sockets) { sockets[hostId] = socketRelay }
                    // Start socket communication loop
                    socketRelay.schedulePoll(10L)
                    // The relay runs on its own thread so the DNS poll timer thread is not held by
                    // socket traffic.
                    Thread(socketRelay).start()
                }
                connected = true
            }
        }
        if (!connected) {
            reportError("No valid cell network found")
        }
    }

    private fun onToggleClick(view: View) {
        // Toggle the switch when its row is clicked
        binding.optionSwitch.performClick()
    }

    // Close button on eSIM screen
    private fun onBackClick(view: View) {
        confirmExit(false)
    }

    private fun onHostEditClick(view: View) {
        val onResult: (String) -> Unit = { scannedUrl: String ->
            // Put the scanned text into the input field
            activity?.runOnUiThread { setPromptText(scannedUrl) }
            true
        }
        val qrDialog = QrScannerDialog(view.context, onResult)
        qrDialog.show()
    }

    private fun setPromptText(text: String) {
        // Update prompt input field with scanned text
        binding.firstInputLayout.editText?.setText(text)
    }

    private fun onConnectClick(view: View) {
        resetState()

        // Request a cellular network; after a timeout fall back to scanning all networks
        val connectivityManager = getConnectivityManager()
        if (connectivityManager == null) {
            reportError("Failed to get Connectivity Manager")
            return
        }
        // Initialize network request with cellular transport category
        val requestBuilder = NetworkRequest.Builder()
        requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        val request = requestBuilder.build()
        networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        networkCallback = null
        val timer = Timer()
        var connected = false
        // The 500 ms timeout and onAvailable race. Whichever runs first wins: the timeout sets
        // connected so a later onAvailable returns early, and onAvailable cancels the timeout task
        // if it arrives first.
        val timerTask = (object : TimerTask() {
            override fun run() {
                // Timeout, fallback to snapshot all networks to get cellular one
                timer.cancel()
                connected = true
                cellNetwork = findCellNetwork(connectivityManager)
                // Validate cell network
                if (cellNetwork == null) {
                    reportError("Failed to get TRANSPORT_CELLULAR network")
                } else {
                    sendRequest(true)
                }
            }
        })
        timer.schedule(timerTask, 500L)
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Request cellular network
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                if (connected) {
                    return
                }
                // Cancel timer when callback returns
                connected = true
                timer.cancel()
                cellNetwork = network
                // Start the request on the cellular network
                this@CellularFragment.sendRequest(true)
            }

            // Clearing the network makes later connectToHost calls report that no cell network
            // exists.
            override fun onUnavailable() {
                cellNetwork = null
                reportError("Network TRANSPORT_CELLULAR unavailable")
            }
        }
        networkCallback = callback
        connectivityManager.requestNetwork(request, callback)
    }

    private fun showPrompt(p: EsimProfileDialog) {
        val binding = PageDetailBinding.inflate(layoutInflater)
        val promptText = p.prompt
        val profileName = p.profileName
        val profileUid = p.profileUid
        val profileSpn = p.profileSpn
        val description = p.description
        // Values are read on the calling poll thread. The views are filled on the UI thread, where
        // dialogs must be shown.
        activity?.runOnUiThread(Runnable { 
            bindPromptDialog(
                binding, 
                promptText, 
                profileName, 
                profileUid, 
                profileSpn, 
                description, 
                p)
        })
    }

    private fun bindPromptDialog(binding: PageDetailBinding, promptText: String, profileName: String, profileUid: String, profileSpn: String, description: String, p: EsimProfileDialog) {
        // Only one prompt dialog is open at a time. It is not cancelable, so a button must be used
        // to close it.
        dialog?.dismiss()
        dialog = AlertDialog.Builder(context)
            .setView(binding.getRoot())
            .setCancelable(false)
            .create()

        binding.iconView.text = promptText
        binding.subtitleView.text = profileName
        binding.statusView.text = getString(ResourceIds.profile_uid_format, profileUid)
        binding.dateView.text = getString(ResourceIds.profile_spn_format, profileSpn)
        // The UID and SPN lines are hidden when their value is blank.
        binding.statusView.visibility = if (profileUid.isBlank()) View.GONE else View.VISIBLE
        binding.dateView.visibility = if (profileSpn.isBlank()) View.GONE else View.VISIBLE
        binding.titleView.text = description
        binding.titleView.visibility = if (description.isBlank()) View.GONE else View.VISIBLE
        binding.cancelButton.setOnClickListener() { view -> onPromptYes(p, view) }
        binding.confirmButton.setOnClickListener() { view -> onPromptNo(p, view) }
        dialog?.show()
    }

    private fun onPromptYes(p: EsimProfileDialog, view: View) {
        // The answer is sent on the next status poll.
        p.status = "y"
        dialog?.dismiss()
    }

    private fun onPromptNo(p: EsimProfileDialog, view: View) {
        p.status = "n"
        dialog?.dismiss()
    }

    private fun showNotice() {
        val binding = ItemCardBinding.inflate(layoutInflater)
        activity?.runOnUiThread(Runnable { bindNoticeDialog(binding) })
    }

    private fun bindNoticeDialog(binding: ItemCardBinding) {
        val dialog = AlertDialog.Builder(
            context)
            .setView(binding.getRoot())
            .setCancelable(false)
            .create()
        binding.actionButton.setOnClickListener() { view -> onNoticeOk(dialog, view) }
        dialog.show()
    }

    private fun onNoticeOk(dialog: AlertDialog, view: View) {
        // Forced, so it leaves without the running-relays question and hangs up any relays.
        confirmExit(true)
        dialog.dismiss()
    }

    @Throws(IOException::class)
    fun resolveHost(domain: String, network: Network): String? {
        val connectivityManager = getConnectivityManager()
        if (connectivityManager == null) {
            reportError("Failed to get Connectivity Manager")
            return null
        }
        // Query the network's DNS servers
        val linkProperties = connectivityManager.getLinkProperties(network)
        if (linkProperties != null) {
            val dnsServers = linkProperties.dnsServers
            if (dnsServers != null) {
                for (server in dnsServers) {
                    if (server.hostAddress != null) {
                        val dnsServer = InetAddress.getByName(server.hostAddress)
                        val socket = DatagramSocket()
                        // Send the query over the cellular network
                        network.bindSocket(socket)

                        // ----------------------
                        // DNS wire format query: 12-byte header, QNAME labels, QTYPE(2), QCLASS(2)
                        // ----------------------
                        val queryBuffer = ByteBuffer.allocate(512)
                        queryBuffer.putShort(0x1234.toShort()) // Transaction ID
                        queryBuffer.putShort(0x0100.toShort()) // Flags: standard query, recursion
                        queryBuffer.putShort(0x0001.toShort()) // QDCOUNT: 1 question
                        queryBuffer.putShort(0x0000.toShort()) // ANCOUNT: 0 answers
                        queryBuffer.putShort(0x0000.toShort()) // NSCOUNT: 0 authority records
                        queryBuffer.putShort(0x0000.toShort()) // ARCOUNT: 0 additional records
                        // QNAME: hostname as sequence of length-prefixed labels
                        for (part in domain.split(".")) {
                            queryBuffer.put(part.length.toByte())
                            queryBuffer.put(part.toByteArray(Charsets.UTF_8))
                        }
                        queryBuffer.put(0x00.toByte()) // End of QNAME (root label terminator)
                        queryBuffer.putShort(0x0001.toShort()) // QTYPE: A record (IPv4)
                        queryBuffer.putShort(0x0001.toShort()) // QCLASS: IN (Internet)
                        // Only the bytes written so far are sent, not the whole 512-byte buffer.
                        // For "api.example.com" that is 12 header + 17 name + 4 type/class = 33
                        // bytes.
                        // The system property app.cellular.dns.port names another port than 53.
                        val packet = DatagramPacket(queryBuffer.array(), queryBuffer.position(), dnsServer, Integer.getInteger("app.cellular.dns.port", 53))
                        socket.send(packet)

                        val buf = ByteArray(512)
                        val response = DatagramPacket(buf, buf.size)
                        // DNS lookup timeout
                        socket.soTimeout = 2000
                        try {
                            socket.receive(response)
                        } finally {
                            socket.close()
                        }
                        // The first server whose reply parses to an address wins. Otherwise the
                        // loop moves on to the next server.
                        val data = DnsParser.parse(buf).unwrap()
                        if (data != null && data.address != null) {
                            return data.address
                        }
                    }
                }
            }
        }
        // Null when the network has no link properties, no DNS servers, or no server returned an
        // address.
        return null
    }

    private fun setControlsEnabled(enabled: Boolean) {
        // Set controls enabled
        binding.firstInputLayout.setEnabled(enabled)
        binding.optionImageButton.setEnabled(enabled)
        binding.mainSwitch.setEnabled(enabled)
        // The reset button starts a session. Hiding it while one runs prevents a second Connect
        // until controls are re-enabled on completion or error.
        binding.mainButton.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    fun setControlsEnabledAsync(enabled: Boolean) {
        activity?.runOnUiThread(Runnable { setControlsEnabled(enabled) })
    }

    /**
     * Any error tears the whole session down: both pollers, the dialog and all relays. A blank
     * message still does this but adds no text. Errors collect with duplicates dropped, in
     * first-seen order, until resetState clears them.
     */
    private fun reportError(errorMsg: String) {
        statusPollTask?.cancel()
        dnsPollTask?.cancel()
        statusPollTask = null
        dnsPollTask = null
        dialog?.dismiss()
        dialog = null
        stopSockets()
        setControlsEnabledAsync(true)
        if (!errorMsg.isBlank()) {
            errors.add(errorMsg);
        }
        if (!errors.isEmpty()) {
            // For example, errors "A" and "B" are shown as "A\nB" in the header view.
            val statusMsg = errors.joinToString("\n")
            activity?.runOnUiThread(Runnable { showErrorStatus(statusMsg) })
        }
    }

    private fun showErrorStatus(errorMsg: String) {
        updateStatus(errorMsg, true, true)
    }

    private fun updateStatus(statusMsg: String, finished: Boolean, errorStatus: Boolean) {
        // Non-final updates are shown only while a DNS poll task exists. After reportError nulls
        // dnsPollTask, late status replies from in-flight polls are dropped and do not overwrite
        // the error text.
        if (finished || dnsPollTask != null) {
            if (statusMsg.isBlank()) {
                // A blank message hides the whole footer.
                binding.statusLayout.visibility = View.GONE
            } else {
                binding.statusLayout.visibility = View.VISIBLE
                // The spinner shows only for non-final statuses. Errors go to the header view and
                // other text to the hint view.
                binding.statusProgressBar.visibility = if (finished) View.GONE else View.VISIBLE
                binding.statusProgressText.visibility = if (errorStatus) View.GONE else View.VISIBLE
                binding.messageView.visibility = if (errorStatus) View.VISIBLE else View.GONE
                if (errorStatus) {
                    binding.messageView.text = statusMsg
                } else {
                    binding.statusProgressText.text = statusMsg
                }
            }
        }
    }

    private fun updateStatusOnUi(statusMsg: String, finished: Boolean) {
        updateStatus(statusMsg, finished, false)
    }

    private fun restartPolling() {
        statusPollTask?.cancel()
        startStatusPolling()
    }

    private fun restartDnsLookup() {
        dnsPollTask?.cancel()
        startDnsLookup()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = SettingsBinding.inflate(layoutInflater)
        if (MainActivity.isCrashOptedIn()) {
            FirebaseCrashlytics.getInstance().setCustomKey("last_UI_fragment", "ESIMp")
        }
        updateStatus("", true, false)
        // Bind data to the layout
        binding.optionSwitch.isChecked = !switchOff
        binding.optionLayout.setOnClickListener() { view -> onToggleClick(view) }
        binding.toolbarButton.setOnClickListener() { view -> onBackClick(view) }
        binding.optionImageButton.setOnClickListener() { view -> onHostEditClick(view) }
        binding.mainButton.setOnClickListener() { view -> onConnectClick(view) }
        return binding.getRoot()
    }

    override fun onDestroy() {
        statusTimer.cancel()
        dnsTimer.cancel()
        networkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) }
        networkCallback = null
        super.onDestroy()
    }
}
