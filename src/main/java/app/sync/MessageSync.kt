/*
 * Keeps the public messages list in step with the objects under one config path, using a paged
 * listing and a change subscription. start creates a Timer whose self-rescheduling task sends a
 * listing built from filterMessage. handleResponse gathers the pages in pendingMessages and
 * requests the next page with the continuation markers; on the last page it swaps them into
 * messages and calls onSynced. startMonitor registers a PathListener whose handleUpdate adds,
 * merges, moves or removes single objects. stop cancels the tasks and timer, clears both lists and
 * unsubscribes.
 */
package app.sync

import androidx.core.util.valueIterator
import app.codes.NovaValue as Nova
import app.config.ConfigParser
import app.menu.ConfigGroup
import app.menu.message.Message
import app.menu.message.MsgField
import app.menu.message.PathListener
import app.menu.message.PendingRequest
import app.queue.RouterConnection
import java.util.LinkedList
import java.util.Timer
import java.util.TimerTask

/**
 * Mirrors the objects under cmap.path by combining a paged listing request with a change
 * subscription. The default filter ORs the bits of 5 into cmap's refresh filter.
 */
class MessageSync(
    private val connection: RouterConnection,
    private val cmap: ConfigGroup,
    private val filter: Int = cmap.effectiveRowCount or 5,
    private var timeout: Long? = null
) {
    /**
     * Receives every change to the mirrored list. onSynced and onBatch get snapshot copies, while
     * the update callbacks get the live messages list, which later updates keep mutating.
     */
    interface MessageListener {
        fun onSynced(messageObjects: LinkedList<Message>)
        fun onAdded(messageObjects: LinkedList<Message>, addedObjects: LinkedList<Message>)
        fun onChanged(messageObjects: LinkedList<Message>, changedMessage: Message)
        fun onMoved(messageObjects: LinkedList<Message>, fromPosition: Int, toPosition: Int)
        fun onBatch(messageObjects: LinkedList<Message>, newObjects: Array<Message>)
        fun onRemoved(messageObjects: LinkedList<Message>, removedMessage: Message)
    }

    /**
     * Set while a listing is in flight, including between pages. The keep-alive task reads it on
     * the timer thread so that it does not start a second listing.
     */
    @Volatile
    private var awaitingReply: Boolean = false
    /**
     * True only when keepAliveInterval is positive; in that case the timer repeats the listing and
     * refresh does nothing.
     */
    private var keepAliveEnabled: Boolean = false
    private var active: Boolean = false
    private var request: PathListener? = null
    private var timer: Timer? = null
    private var keepAliveTask: TimerTask? = null
    private var retryTask: TimerTask? = null

    val messages: LinkedList<Message> = LinkedList()
    /**
     * Collects the pages of a listing until the last one arrives, then replaces messages in one
     * step.
     */
    private val pendingMessages: LinkedList<Message> = LinkedList()

    private var filterObjects: Array<Message> = emptyArray()
    private var listener: MessageListener = createNoOpListener()
    private val filterMessage: Message

    /**
     * Appended to the request copy made in sendRequest; never stored in filterMessage.
     */
    val extraObjects: MutableList<Any> = ArrayList()

    private var keepAliveInterval: Long = -1
    private var retryDelay: Long = 500

    init {
        keepAliveInterval = -1
        retryDelay = 500

        // A given timeout wins over cmap.depth. For example, a timeout of 10000 repeats the
        // listing every 10 s, while zero or less gives one request and no keep-alive.
        if (timeout != null) {
            keepAliveInterval = this.timeout!!
            retryDelay = keepAliveInterval / 2
        } else {
            keepAliveInterval = cmap.depth.toLong()
            retryDelay = keepAliveInterval / 2
        }

        // filterMessage is the single request template; continuation markers and filters are added
        // to it and removed from it between requests.
        filterMessage = Message(true, cmap.position, cmap.getPath()).setField(Nova.STD_FILTER, filter)
    }

    private fun unsubscribe() {
        // Removing the listener first means no further change notifications reach handleUpdate.
        if (request != null) {
            connection.removeListener(request!!)
            request = null
        }

        // cancel the change subscription for this path
        val m = Message(false, 16646163, cmap.getPath())
        connection.sendAsync(m, null)
    }

    /**
     * A linear scan by Message.index that returns the list position, or -1 when the id is absent.
     * handleUpdate calls it once per object, so a batch costs list size times batch size.
     */
    private fun indexOfId(id: Int): Int {
        var i = 0

        for (message in messages) {
            if (message.index == id) {
                return i
            }
            i++
        }

        return -1
    }

    private fun responseHandler(): PendingRequest.Callback = PendingRequest.Callback { this.handleResponse(it) }

    private fun handleResponse(rsp: Message) {
        // A reply clears the retry task, which also lets the next sendRequest schedule a new one.
        if (retryTask != null) {
            retryTask!!.cancel()
        }
        retryTask = null

        // A reply that arrives after stop is dropped, and the paging state is reset so that a
        // later start begins at the first page.
        if (!active) {
            messages.clear()
            pendingMessages.clear()
            filterMessage.setCountField(0)
            awaitingReply = false

            return
        }

        val nextidf = rsp.findField(Nova.NUMBER_U32_ATTRIBUTE_INDEX)
        val lastId = rsp.findField(Nova.CURRENT_MESSAGE_ID)
        awaitingReply = true

        // awaitingReply stays true while pages accumulate, so keep-alive ticks do not start a new
        // listing in the middle of this one.
        pendingMessages.addAll(rsp.stdObjects)

        if (lastId.isEmpty) {
            filterMessage.removeField(Nova.CURRENT_MESSAGE_ID)
        }

        if (nextidf.isEmpty) {
            filterMessage.removeField(Nova.NUMBER_U32_ATTRIBUTE_INDEX)
        }

        // no continuation markers left: the listing is complete
        if (lastId.isEmpty && nextidf.isEmpty) {
            filterMessage.setCountField(0)
            messages.clear()
            messages.addAll(pendingMessages)
            pendingMessages.clear()
            awaitingReply = false
            listener.onSynced(messages.clone() as LinkedList<Message>)
            return
        }

        // A message-id marker is carried over as the resume point; otherwise the numeric marker is
        // set as the count field.
        if (!lastId.isEmpty) {
            filterMessage.addField(lastId)
        } else if (!nextidf.isEmpty) {
            filterMessage.setCountField(nextidf.int!!)
        }

        listener.onBatch(pendingMessages.clone() as LinkedList<Message>, rsp.stdObjects)
        // The next page is requested with filterMessage itself rather than a copy, and no retry
        // task is set for it.
        ConfigParser.handler.sendAsync(filterMessage, responseHandler())
    }

    private fun handleUpdate(message: Message) {
        // change notification for the subscribed path
        if (message.type == 16646155) {
            var lastSeen = 0
            val seenMsg = message.findField(Nova.SEEN_UINT_32_DIFF)

            if (!seenMsg.isEmpty) {
                lastSeen = seenMsg.int!!
            }

            val objs = message.stdObjects
            val added = LinkedList<Message>()

            for (o in objs) {
                // A missing flag counts as 0, so objects without it are treated as added or
                // updated.
                val flagField = o.getInteger(Nova.DYNAMIC_U32_ATTRIBUTE_INDEX, 0)

                // only an explicit zero flag means added or updated, anything else is a removal
                if (flagField == 0) {
                    val nextidf = o.findField(Nova.INDEX_U32_ATTRIBUTE_INDEX)
                    val key = indexOfId(o.index)

                    // Unknown ids are appended at the end and reported together in a single
                    // onAdded call after the loop.
                    if (key == -1) {
                        this.messages.add(o)
                        added.add(o)
                    } else {
                        val oldIndex = this.messages[key].findField(Nova.INDEX_U32_ATTRIBUTE_INDEX)

                        // Each incoming field is added to the stored object, so a partial update
                        // merges into the existing one.
                        for (field in o.fields.valueIterator()) {
                            this.messages[key].addField(field)
                        }

                        if (!nextidf.isEmpty) {
                            val indexNumber = nextidf.int

                            // An index of -1 becomes the list size; when no object has that id,
                            // the moved object goes to the end.
                            if (indexNumber != null && indexNumber == -1) {
                                nextidf.setValue(this.messages.size)
                            }
                        }

                        // The index field names the id of the object to insert before. For
                        // example, with ids [3, 7, 9] and an update giving 9 the index 7, id 9 is
                        // removed from position 2, indexOfId(7) is 1, the list becomes [3, 9, 7]
                        // and onMoved gets 2 and 1.
                        if (!nextidf.isEmpty && oldIndex.int != nextidf.int) {
                            val moved = this.messages.removeAt(key)
                            val newIndex = nextidf.int!!
                            var insertIndex = indexOfId(newIndex)

                            if (insertIndex == -1) {
                                insertIndex = this.messages.size
                            }

                            this.messages.add(insertIndex, moved)
                            listener.onMoved(this.messages, key, insertIndex)
                        } else {
                            listener.onChanged(this.messages, this.messages[key])
                        }
                    }
                } else {
                    val key = indexOfId(o.index)

                    // Removals for ids that are not in the list are ignored.
                    if (key != -1) {
                        val removed = this.messages.removeAt(key)
                        listener.onRemoved(this.messages, removed)
                    }
                }
            }

            if (!added.isEmpty()) {
                listener.onAdded(this.messages, added)
            }
        }
    }

    fun clearMessages() {
        messages.clear()
        pendingMessages.clear()
    }

    fun clearFilters() {
        filterObjects = emptyArray()
    }

    fun hasNoFilters(): Boolean = filterObjects.isEmpty()

    fun hasFilters(): Boolean = !hasNoFilters()

    fun refresh() {
        // Only works in manual mode; with keep-alive on, the timer already repeats the listing.
        if (active && !keepAliveEnabled) {
            sendRequest()
        }
    }

    fun setFilters(hf: Array<Message>) {
        filterObjects = hf
    }

    fun setListener(oll: MessageListener) {
        listener = oll
    }

    /**
     * Has no effect while already active. The first request goes out at once on the new timer
     * thread. start and stop hold the sync's lock: a one-shot listener stops the sync on the
     * reader thread as the first reply comes in, which can be before start has ended.
     */
    @Synchronized
    fun start(monitorPresence: Boolean = true) {
        if (!active) {
            clearMessages()
            active = true
            keepAliveEnabled = keepAliveInterval > 0

            // A leftover keep-alive task is cancelled before a new Timer and task chain are
            // created.
            if (keepAliveTask != null) {
                keepAliveTask!!.cancel()
            }

            timer = Timer()
            scheduleTask(0)

            if (monitorPresence) {
                startMonitor()
            }
        }
    }

    @Synchronized
    fun stop() {
        // Clearing the flags first stops a running keep-alive task from rescheduling itself and
        // makes handleResponse discard late replies.
        active = false
        keepAliveEnabled = false

        if (retryTask != null) {
            retryTask!!.cancel()
        }
        retryTask = null

        if (keepAliveTask != null) {
            keepAliveTask!!.cancel()
        }
        keepAliveTask = null

        if (timer != null) {
            timer!!.cancel()
        }
        timer = null

        pendingMessages.clear()
        messages.clear()
        unsubscribe()
    }

    private fun sendRequest() {
        if (active && ConfigParser.handler != null) {
            // The current filters are written into filterMessage, so setFilters and clearFilters
            // take effect on the next request.
            if (filterObjects.isNotEmpty()) {
                filterMessage.addField(MsgField(Nova.FILTER_MSGARRAY_ATTR_INDEX, filterObjects))
            } else {
                filterMessage.removeField(Nova.FILTER_MSGARRAY_ATTR_INDEX)
            }

            // A copy is sent so that extraObjects go out with this request without staying in the
            // template.
            val msg = Message(true, filterMessage.type, filterMessage.path)
            msg.copyFieldsFrom(filterMessage)

            if (extraObjects.isNotEmpty()) {
                msg.addFields(extraObjects)
            }

            awaitingReply = true
            ConfigParser.handler.sendAsync(msg, responseHandler())

            // resend if no reply arrives in time
            if (retryTask == null) {
                val task = object: TimerTask() {
                    override fun run() {
                        sendRequest()
                    }
                }
                retryTask = task

                timer?.schedule(task, 2000)
            }
        }
    }

    private fun scheduleTask(delay: Long) {
        // Each run is one-shot and reschedules itself after keepAliveInterval while keep-alive is
        // on; it skips the send while a reply is awaited.
        val task = object: TimerTask() {
            override fun run() {
                if (!awaitingReply) {
                    sendRequest()
                }

                if (keepAliveEnabled) {
                    scheduleTask(keepAliveInterval)
                }
            }
        }
        keepAliveTask = task

        timer?.schedule(task, delay)
    }

    private fun startMonitor() {
        if (request != null) {
            unsubscribe()
        }

        request = PathListener(cmap.getPath())
        request!!.setCallback { this.handleUpdate(it) }
        connection.addListener(request!!)

        // subscribe to change notifications for this path
        val m = Message(true, 16646162, cmap.getPath())
        connection.sendAsync(m, null)
    }

    companion object {
        /**
         * Provides a default listener so callbacks can be called before setListener without null
         * checks.
         */
        fun createNoOpListener(): MessageListener {
            return NoOpListener()
        }

        private class NoOpListener : MessageListener {
            override fun onSynced(stdObjs: LinkedList<Message>) {

            }

            override fun onAdded(stdObjs: LinkedList<Message>, addedObjs: LinkedList<Message>) {

            }

            override fun onChanged(stdObjs: LinkedList<Message>, obj: Message) {

            }

            override fun onMoved(stdObjs: LinkedList<Message>, fromPosition: Int, toPosition: Int) {

            }

            override fun onBatch(bufferObjs: LinkedList<Message>, newObjs: Array<Message>) {

            }

            override fun onRemoved(stdObjs: LinkedList<Message>, obj: Message) {

            }
        }
    }
}
