package app.sync

import app.menu.message.Message
import app.menu.message.MsgField
import app.menu.message.PendingRequest
import app.menu.ConfigGroup
import app.queue.RouterConnection
import request.Request
import java.util.LinkedList
import java.util.Timer
import java.util.TimerTask

/**
 * Runs a request on the router again and again, the request's interval after each reply, and
 * keeps the objects the last reply listed. Each reply is a full listing, so an object of the
 * listing before that is missing from it (by index) is reported removed. An error reply stops
 * the polling. A request with no interval runs once and then finishes.
 */
class ObjectListPoller(private val connection: RouterConnection, private val request: Request) {
    /** Runs the command of a menu group on its path, again after the group's refresh time. */
    constructor(connection: RouterConnection, map: ConfigGroup) :
        this(connection, Request().setPath(*map.getPath()).setCommand(map.getCommand()).setInterval(map.timeoutMs))

    interface Listener {
        /** stdObjs: every object now listed; newStdObjs: the objects of this reply. */
        fun onUpdate(stdObjs: LinkedList<Message>, newStdObjs: Array<Message>)
        fun onError(reason: String)
        /** progress: the number of replies since start. */
        fun onProgress(progress: Int) {}
        /** stdObjs: the objects the last reply no longer listed. */
        fun onRemoved(stdObjs: LinkedList<Message>) {}
        /** The request was sent for the first time; stdObjs: the objects known so far. */
        fun onStarted(stdObjs: Int) {}
        /** A request with no interval was answered; stdObjs: the objects it listed. */
        fun onFinished(stdObjs: LinkedList<Message>) {}
    }

    val isRunning: Boolean
        get() = active

    /** The command the request runs. */
    val queryId: Int
        get() = request.command

    @Volatile
    private var active: Boolean = false
    private var timer: Timer? = null
    private var listener: Listener? = null
    private var params: List<MsgField> = emptyList()
    private val objects: LinkedList<Message> = LinkedList()
    private var replies: Int = 0

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /** params: fields (MsgField) sent with each run of the request. Does nothing while running. */
    fun start(params: List<MsgField>) {
        if (!active) {
            this.params = params
            objects.clear()
            replies = 0
            active = true
            timer = Timer()
            listener?.onStarted(objects.size)
            sendRequest()
        }
    }

    /** No listener is called after this. */
    @Synchronized
    fun stop() {
        active = false
        timer?.cancel()
        timer = null
        objects.clear()
    }

    private fun sendRequest() {
        if (active) {
            connection.sendAsync(request.toMessage().addFields(params), PendingRequest.Callback { onReply(it) })
        }
    }

    @Synchronized
    private fun onReply(reply: Message) {
        if (!active) {
            return
        }
        if (reply.isError) {
            stop()
            listener?.onError(reply.errorMessage ?: "")
            return
        }
        val listed = reply.stdObjects
        val removed = LinkedList<Message>()
        for (o in objects) {
            if (listed.none { it.index == o.index }) {
                removed.add(o)
            }
        }
        objects.clear()
        objects.addAll(listed)
        replies++
        listener?.onProgress(replies)
        if (removed.isNotEmpty()) {
            listener?.onRemoved(removed)
        }
        listener?.onUpdate(LinkedList(objects), listed)
        if (request.interval <= 0) {
            val listener = this.listener
            val finished = LinkedList(objects)
            stop()
            listener?.onFinished(finished)
            return
        }

        timer?.schedule(object : TimerTask() {
            override fun run() {
                sendRequest()
            }
        }, request.interval.toLong())
    }
}
