/*
 * Opens a UDP link to a device named by its MAC address and runs it over the shared in and out
 * queues. The constructor parses the remote MAC and finds a local one, and it calls connect only
 * when the local address has six bytes. startTransport creates the pipe, asks on a separate thread
 * for a Wi-Fi or Ethernet network, and waits up to 10 s for the callback to create the socket. It
 * then runs a ReliableUdpLink on a thread named "iocommand" and waits up to 5 s for it to sync.
 * stopTransport stops the link, closes the socket and releases the multicast lock that
 * startTransport acquired.
 */
package app.udp

import android.net.Network
import android.util.Log
import app.network.AddressUtils
import app.network.NetworkRequester
import app.queue.RouterConnection
import com.garlevan.android.tikapp.MikroTikAplication
import java.io.IOException
import java.net.DatagramSocket
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections

class UdpConnection constructor(address: String, mode: Byte, notifier: RouterConnection.Notifier) :
    RouterConnection() {

    /**
     * Volatile because NetworkSocketCallback assigns it on another thread while startTransport
     * polls it in a wait loop; without it the loop might never see the new socket.
     */
    @Volatile
    private var socket: java.net.DatagramSocket? = null
    private var pipeOut: java.io.PipedOutputStream? = null
    /**
     * 4096-byte buffer, connected to pipeOut each time startTransport runs.
     */
    private val pipeIn = java.io.PipedInputStream(4096)
    private var session: ReliableUdpLink? = null
    private var ioThread: Thread? = null
    private val remoteAddressBytes: ByteArray
    private val localMacAddress: ByteArray

    init {
        // Mode 1 is logged as unsecure and any other value as secure; the same byte goes to
        // setProtocol.
        Log.i("Connecting", if (mode == 1.toByte()) "Unsecure mode" else "Secure mode")
        setProtocol(mode)
        remoteAddressBytes = AddressUtils.parseMac(address)

        localMacAddress = findMacAddress()
        // An interface that reports an address of another length leaves the connection unstarted.
        if (localMacAddress.size == 6) {
            connect(address, port2.toInt(), notifier)
        }
    }

    override fun checkTimeout() {
    }

    override fun stopTransport() {
        if (session != null) {
            session!!.onStart()
            session!!.stop("")
        }
        if (socket != null) {
            socket!!.close()
        }
        MikroTikAplication.self.releaseMulticastLock()
        setReady(false)
    }

    override fun setReady(ready: Boolean) {
        super.setReady(ready)
    }

    /**
     * Returns the session's received-byte count, or 0 while no session exists.
     */
    override fun getLastPing(): Long {
        return if (session != null) session!!.bytesReceived else 0
    }

    /**
     * The order matters: socket first, then the session built on it, then its thread, then
     * connect, then the sync wait. Any return of false leaves the connection not ready.
     */
    override fun startTransport(context: android.content.Context): Boolean {
        try {
            pipeOut = java.io.PipedOutputStream(pipeIn)
        } catch (e: java.io.IOException) {
            e.printStackTrace()
        }

        // Request the network and wait here until the callback sets the socket.
        Thread {
             requestNetwork(context)
        }.start()

        // The loop spins without sleeping and ends after 10 s, when the socket appears, or when
        // isStopped is set.
        val endTime = System.currentTimeMillis() + 10000
        while (socket == null && System.currentTimeMillis() < endTime && !isStopped) {
             // busy wait
        }

        if (socket == null) {
            Log.d("UdpCon", "Failed setup 1")
            return false
        }

        session = ReliableUdpLink(socket!!, inQueue, outQueue, localMacAddress, remoteAddressBytes)
        MikroTikAplication.self.acquireMulticastLock()
        ioThread = Thread(session)
        ioThread!!.setName("iocommand")
        ioThread!!.start()
        // The handshake starts only after the I/O thread is running. The loop below polls isSynced
        // and gives up after 5 s or on a stop.
        session!!.connect()
        val handshakeEnd = System.currentTimeMillis() + 5000
        while (!session!!.isSynced) {
            if (isStopped) {
                return false
            }
            if (handshakeEnd < System.currentTimeMillis()) {
                Log.w("UdpCon", "Syn failed")
                Log.d("UdpCon", "Failed setup 2")
                return false
            }
        }
        // A stop can arrive just as the sync completes; this check keeps a stopped connection from
        // being marked ready.
        if (isStopped) {
             return false
        }
        setReady(true)
        Log.d("UdpCon", "Synced: ${session!!.getSessionId()}")
        return true
    }

    /**
     * Returns the session's sent-byte count, or 0 while no session exists.
     */
    override fun getConnectTime(): Long {
        return if (session != null) session!!.bytesSent else 0
    }

    /**
     * Ready needs all four: a connected socket, a session, a running session, and the base class's
     * ready flag.
     */
    override fun isReady(): Boolean {
        return if (socket == null || !(socket!!.isConnected)) false else session != null && session!!.isRunning && super.isReady()
    }

    private fun requestNetwork(context: android.content.Context) {
        try {
            val callback = NetworkSocketCallback()
            val req = android.net.NetworkRequest.Builder()
                .addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)
                .build()
            val appCtx = context.getApplicationContext()
            // An IOException here is dropped, so the caller's 10 s wait simply runs out if no
            // callback creates the socket.
            NetworkRequester.requestWithTimeout(appCtx, req, callback, 300)
        } catch (ignored: IOException) {
        }
    }

    /**
     * Both outcomes create a socket on port 20561 with a 1 s receive timeout, so startTransport
     * continues either way. Only onAvailable binds the socket to the granted network; if the bind
     * fails, the socket stays unbound.
     */
    private inner class NetworkSocketCallback : NetworkRequester.NetworkListener {
        override fun onAvailable(network: Network) {
            socket = DatagramSocket(getPort().toInt())
            try {
                network.bindSocket(socket)
            } catch (ignored: SocketException) {
            }
            socket!!.setSoTimeout(1000)
        }

        override fun onUnavailable() {
            socket = DatagramSocket(getPort().toInt())
            socket!!.setSoTimeout(1000)
        }
    }

    companion object {
        private const val headerLength: Int = 16
        private const val payloadSize: Int = 1472
        /**
         * Port 20561, used both for the local socket and for connect.
         */
        private const val port2: Short = 20561
        private const val typeAck: Byte = 4
        private const val typeControl: Byte = 1
        private const val typeData: Byte = 2
        private const val typeEnd: Byte = 3
        private const val typeInit: Byte = 0
        private const val typeStart: Byte = 1
        private const val typePing: Byte = 5
        private const val typeNone: Byte = -1

        fun getPayloadSize(): Int {
            return payloadSize
        }

        fun getHeaderLength(): Int {
            return headerLength
        }

        fun getPort(): Short {
            return port2
        }

        fun getTypeData(): Byte {
            return typeData
        }

        fun getTypeStart(): Byte {
            return typeStart
        }

        fun getTypeInit(): Byte {
            return typeInit
        }

        fun getTypeControl(): Byte {
            return typeControl
        }

        // Prefers an active eth/wlan interface; otherwise the last wlan interface seen.
        private fun findMacAddress(): ByteArray {
            var mac = ByteArray(6)
            for (i in 0..5) {
                mac[i] = -1
            }
            try {
                val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
                val iterator = interfaces.iterator()
                while (iterator.hasNext()) {
                    val ni = iterator.next()
                    if (ni.getName().startsWith("eth") || ni.getName().startsWith("wlan")) {
                        if (ni.isUp()) {
                            return ni.getHardwareAddress()
                        }
                    }
                    if (ni.getName().startsWith("wlan", true)) {
                        mac = ni.getHardwareAddress()
                    }
                }
                return mac
            } catch (ignored: Exception) {
            }
            return mac
        }
    }
}
