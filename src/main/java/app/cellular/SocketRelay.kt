package app.cellular

import java.io.IOException
import java.net.Socket

/**
 * A connection to one host that the router's cellular service asks for (hostId), opened on the
 * cellular network. run reads from it until it closes or hangUp is called; a read error is passed
 * to onError with true.
 */
class SocketRelay(
    val hostId: Int,
    private val socket: Socket,
    private val silent: Boolean,
    private val onError: (String, Boolean) -> Unit
) : Runnable {

    @Volatile
    var isStopped = false
        private set

    private var pollMillis = 10L

    fun schedulePoll(millis: Long) {
        pollMillis = millis
    }

    fun hangUp() {
        isStopped = true
        try {
            socket.close()
        } catch (ex: IOException) {
        }
    }

    override fun run() {
        val buffer = ByteArray(4096)
        try {
            val input = socket.getInputStream()
            while (!isStopped) {
                if (input.read(buffer) < 0) break
                Thread.sleep(pollMillis)
            }
        } catch (ex: IOException) {
            if (!isStopped && !silent) onError(ex.localizedMessage ?: "Socket error", true)
        } catch (ex: InterruptedException) {
        }
        hangUp()
    }
}
