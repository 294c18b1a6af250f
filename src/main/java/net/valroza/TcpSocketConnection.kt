/*
 * Opens a TCP connection to a router address and runs a command loop on its own thread, which
 * moves data between the socket streams and the inherited in and out queues. The constructor
 * normalizes the address, splits off an optional port (default 8291) and passes host and port to
 * connect. startTransport resolves the address, asks for a Wi-Fi or Ethernet network on a helper
 * thread, and polls until the network callback sets the socket. stopTransport shuts the loop down,
 * closes the socket and clears readiness.
 */
package net.valroza

import android.content.Context
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import app.network.AddressUtils
import app.network.NetworkRequester
import app.queue.RouterConnection
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketException
import java.net.UnknownHostException
import java.util.Locale

class TcpSocketConnection(address: String, protocol: Byte, notifier: RouterConnection.Notifier): RouterConnection() {
    companion object {
        private const val DEFAULT_PORT: Short = 8291
        /**
         * Passes network callbacks on to the connection by writing its socket field directly,
         * which startTransport polls.
         */
        class ConnectCallback(private val connection: TcpSocketConnection, private val address: InetAddress):
            NetworkRequester.NetworkListener {
            /**
             * Tries the granted network's socket factory first and falls back to a plain socket;
             * only SocketException is caught here.
             */
            override fun onAvailable(net: Network) {
                try {
                    connection.socket = net.socketFactory.createSocket(address, connection.port)
                } catch (e: SocketException) {
                    try {
                        connection.socket = Socket(address, connection.port)
                    } catch (e: SocketException) {
                        connection.socket = null
                    }
                }
            }

            /**
             * With no matching network, a plain socket without network binding is tried.
             */
            override fun onUnavailable() {
                try {
                    connection.socket = Socket(address, connection.port)
                } catch (e: SocketException) {
                    connection.socket = null
                }
            }
        }
        /**
         * Runs on the TcpMakeSock thread; an IOException from the request is dropped, so the
         * socket stays null and startTransport waits until its timeout.
         */
        private fun requestNetworkSocket(context: Context, connection: TcpSocketConnection, address: InetAddress) {
            try {
                val cb = ConnectCallback(connection, address)
                val request = NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                        .build()
                NetworkRequester.requestWithTimeout(context.applicationContext, request, cb, 300)
            } catch (e: IOException) {
            }
        }
    }
    /**
     * Volatile because the network callback writes it on one thread while startTransport's polling
     * loop reads it on another.
     */
    @Volatile
    private var socket: Socket? = null
    private var output : DataOutputStream? = null
    private var input : InputStream? = null
    private var commandLoop : CommandLoop? = null
    private var ioThread : Thread? = null
    init {
        Log.i("Connecting", if (protocol.toInt() != 1) "Secure mode" else "Unsecure mode")
        setProtocol(protocol)

        var port = DEFAULT_PORT.toInt()
        // A single-label name gets the default domain appended before lowercasing, so "router"
        // becomes "router." followed by that domain.
        var host = (if (AddressUtils.isSingleLabel(address)) "$address.${defaultDomain()}" else address).lowercase(Locale.ROOT)
        // An IPv6 literal carries its port after "]:", any other host after ":"
        val bare = host.replace("[", "").replace("\\].*".toRegex(), "")
        if (AddressUtils.isIpv6Address(bare.replace("%.*".toRegex(), ""))) {
            // For "[fe80::1%wlan0]:8292", the split gives "[fe80::1%wlan0" and "8292", so host
            // becomes "fe80::1%wlan0" and port 8292; an unbracketed IPv6 address has no "]:" and
            // keeps port 8291.
            val parts = host.split("\\]:".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (parts.size > 1 && AddressUtils.isNumeric(parts[1])) {
                host = parts[0].replace("[", "").replace("]", "")
                port = Integer.valueOf(parts[1])
            }
        } else {
            val parts = host.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (parts.size > 1 && AddressUtils.isNumeric(parts[1])) {
                host = parts[0]
                port = Integer.valueOf(parts[1])
            }
        }
        connect(host, port, notifier)
    }
    override fun stopTransport() {
        commandLoop?.shutdown()
        try {
            socket?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Readiness is cleared even when closing the socket failed.
        setReady(false)
    }
    override fun setReady(ready: Boolean) {
        super.setReady(ready)
    }
    override fun getLastPing(): Long {
        return commandLoop?.lastPingTime() ?: 0
    }
    override fun getConnectTime(): Long {
        return commandLoop?.connectTime() ?: 0
    }
    /**
     * All three must hold: a connected socket, an open command loop and the parent's ready flag.
     */
    override fun isReady(): Boolean = socket?.isConnected == true && commandLoop?.isOpen() == true && super.isReady()
    override fun startTransport(context: Context): Boolean {
        try {
            // Any text after "%" names the interface used as the IPv6 scope.
            val addrParts = getAddress2().split("%".toRegex())
            val addr = addrParts.toTypedArray()
            val address: InetAddress?
            if (AddressUtils.isIpv6Address(addr[0])) {
                val device = NetworkInterface.getByName(if (addr.size > 1) addr[1] else "")
                // Rebuilds the address bytes as an Inet6Address scoped to that interface.
                address = Inet6Address.getByAddress(null, Inet6Address.getByName(addr[0]).address, device)
            } else {
                var host = getAddress2()
                if(AddressUtils.isSingleLabel(host)) {
                    host += ".${defaultDomain()}"
                }
                address = InetAddress.getByName(host)
            }
            val runnable = Runnable { requestNetworkSocket(context, this, address) }
            val thread = Thread(runnable, "TcpMakeSock")
            thread.start()
            // Wait for the network callback to create the socket
            val timeout: Long = 10 * 1000 + System.currentTimeMillis()
            // Checks every 10 ms for up to 10 seconds and stops early once the connection is
            // stopped.
            while (socket == null && System.currentTimeMillis() < timeout && !isStopped) {
                Thread.sleep(10)
            }
            // When the connection was stopped, a socket that arrived late is closed here and false
            // is returned.
            if (socket != null && !isStopped) {
                input = socket?.getInputStream()
                output = DataOutputStream(socket?.getOutputStream())
                commandLoop = CommandLoop(socket!!.getInputStream(), inQueue, output!!, outQueue)
            } else {
                socket?.close()
                return false
            }
        } catch (ex: UnknownHostException) {
            ex.printStackTrace()
            return false
        } catch (ex: SocketException) {
            ex.printStackTrace()
            return false
        } catch (ex: IOException) {
            ex.printStackTrace()
            return false
        }
        // Ready is set before the loop thread starts, so isReady stays false until the command
        // loop reports itself open.
        setReady(true)
        ioThread = Thread(commandLoop)
        ioThread!!.name = "iocommand"
        ioThread!!.start()
        return true
    }
}
