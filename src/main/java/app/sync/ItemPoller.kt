package app.sync

import app.codes.NovaValue
import app.menu.message.Message
import app.menu.message.PendingRequest
import app.queue.RouterConnection
import java.util.Timer
import java.util.TimerTask

/**
 * Asks the router for the values of one object again and again: a request of requestType on the
 * path fieldIds for the object of index priority (-1: the path's only object), with maxCount as
 * its REQUEST_FLAGS when not 0. Each reply goes to the listener's onResponse (an error reply too),
 * each object a listing reply carries to onMessage; the request goes out again pollInterval ms
 * after each reply, or only once when pollInterval is 0. buildRequest takes the values set before
 * it.
 */
class ItemPoller(private val connection: RouterConnection?) {
    interface ItemListener {
        fun onMessage(obj: Message)

        fun onResponse(rsp: Message)

        // after stop(): no reply is handed on after this
        fun onStop()
    }

    var fieldIds: IntArray = IntArray(0)
    var requestType: Int = GET_VALUE
    var priority: Int = -1
    var pollInterval: Int = 1000
    var maxCount: Int = 0
    var listener: ItemListener? = null

    @Volatile
    private var active: Boolean = false
    private var timer: Timer? = null
    private var request: Message? = null

    fun buildRequest() {
        val message = Message(true, requestType, fieldIds)
        message.setIndex(priority)
        if (maxCount != 0) {
            message.setField(NovaValue.REQUEST_FLAGS, maxCount)
        }
        request = message
    }

    /**
     * now: the first request goes out at once, else one pollInterval later. Does nothing while
     * running or without a connection.
     */
    @Synchronized
    fun start(now: Boolean = false) {
        if (active || connection == null) {
            return
        }
        if (request == null) {
            buildRequest()
        }
        active = true
        timer = Timer()
        if (now) {
            sendRequest()
        } else {
            schedule()
        }
    }

    @Synchronized
    fun stop() {
        if (!active) {
            return
        }
        active = false
        timer?.cancel()
        timer = null
        listener?.onStop()
    }

    @Synchronized
    private fun sendRequest() {
        val sent = timer
        if (active) {
            connection!!.sendAsync(request!!, PendingRequest.Callback { reply ->
                synchronized(this) {
                    if (timer === sent) {
                        onReply(reply)
                    }
                }
            })
        }
    }

    @Synchronized
    private fun schedule() {
        timer?.schedule(object : TimerTask() {
            override fun run() {
                sendRequest()
            }
        }, pollInterval.toLong())
    }

    private fun onReply(reply: Message) {
        if (!active) {
            return
        }
        val listener = listener
        if (!reply.isError) {
            for (obj in reply.stdObjects) {
                listener?.onMessage(obj)
            }
        }
        listener?.onResponse(reply)
        if (pollInterval > 0) {
            schedule()
        }
    }

    companion object {
        // the get of one object's values
        private const val GET_VALUE = 0xFE000D
    }
}
