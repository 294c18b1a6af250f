package app.cellular

import app.codes.AttributeCodes
import app.config.ConfigParser
import app.menu.message.Message
import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Carries one host's traffic for the router's cellular service: the service names a host, the
 * phone connects to it over its own cellular network, and this relay passes the bytes both ways.
 * What the socket receives goes to the service with the host's id; what the service holds for the
 * host comes back in the reply and is written to the socket. It runs on its own thread until hung
 * up, or until either side ends, and tells the listener why (message, whether it is an error).
 */
class SocketRelay(
    private val hostId: Int,
    private val socket: Socket,
    stopped: Boolean,
    private val listener: (String, Boolean) -> Unit
) : Runnable {

    @Volatile
    var isStopped = stopped
        private set

    /** How long each read waits for the host before the next exchange with the service. */
    private var pollDelay = 10L

    fun schedulePoll(delayMillis: Long) {
        pollDelay = delayMillis
    }

    fun hangUp() {
        isStopped = true
        try {
            socket.close()
        } catch (ex: IOException) {
        }
    }

    override fun run() {
        val buffer = ByteArray(BUFFER_SIZE)
        try {
            socket.soTimeout = pollDelay.coerceAtLeast(1L).toInt()
            val input = socket.getInputStream()
            val output = socket.getOutputStream()
            while (!isStopped) {
                var count = 0
                try {
                    count = input.read(buffer)
                } catch (ex: SocketTimeoutException) {
                }
                if (count < 0) {
                    hangUp()
                    listener("Host $hostId closed the connection", false)
                    return
                }
                val request = Message(true, RELAY_REQUEST, PATH)
                request.setField(AttributeCodes.ValueCodes.HOST_ID, hostId)
                request.setField(AttributeCodes.ValueCodes.HOST_DATA, buffer.copyOf(count))
                val answered = CountDownLatch(1)
                var reply: Message? = null
                ConfigParser.handler.send(request) { response ->
                    reply = response
                    answered.countDown()
                }
                if (!answered.await(REPLY_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    hangUp()
                    listener("No reply from the router for host $hostId", true)
                    return
                }
                val response = reply ?: continue
                if (response.hasIdentity()) {
                    hangUp()
                    listener(response.errorMessage ?: "", true)
                    return
                }
                val data = response.getByteArrayOrDefault(AttributeCodes.ValueCodes.HOST_DATA, ByteArray(0))
                if (data.isNotEmpty()) {
                    output.write(data)
                    output.flush()
                }
            }
        } catch (ex: IOException) {
            // A hang-up closes the socket under the loop; only other failures are reported.
            if (!isStopped) {
                hangUp()
                listener(ex.localizedMessage ?: "Relay to host $hostId failed", true)
            }
        }
    }

    companion object {
        /** The cellular service, as the fragment's requests address it. */
        private val PATH = intArrayOf(20, 61)
        private const val RELAY_REQUEST = 1024
        private const val BUFFER_SIZE = 4096
        private const val REPLY_TIMEOUT = 10000L
    }
}
