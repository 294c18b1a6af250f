package app.queue

import android.content.Context
import app.codes.NovaValue
import app.menu.MessageStore
import app.menu.StoreManager
import app.menu.filter.Router
import app.menu.message.Message
import app.menu.message.PathListener
import app.menu.message.PendingRequest
import app.network.AddressUtils
import app.udp.UdpConnection
import keys.RomonKeys
import net.valroza.TcpSocketConnection
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * A session with one router. The transport (TcpSocketConnection, or UdpConnection for the UDP/MAC
 * link) fills inQueue with what the router sends and sends what is put on outQueue. A message goes
 * on the wire as its binary form (Message.toBytes) cut into chunks of [length][flag][data]; a
 * chunk of 255 bytes is followed by more of the same message, the first shorter one (possibly
 * empty) ends it. Both transports queue whole messages with their chunk headers.
 *
 * Each request gets a message id of its own; a reader thread hands the reply of the same id to the
 * request's callback, and a message the router sends on its own (a change on a tracked path) to
 * the PathListeners of its path, or else to the Notifier.
 */
open class RouterConnection {
    interface Notifier {
        fun onText(status: String)

        fun onProgress(progress: Int)

        fun onSize(size: Int)

        // a message from the router that no request or listener took
        fun onMessage(m: Message)

        // one of the STATE_ values
        fun onState(state: Int)
    }

    val inQueue = MessageQueue(QUEUE_SIZE)
    val outQueue = MessageQueue(QUEUE_SIZE)
    var port: Int = 0
        private set
    @Volatile
    var isStopped = false
        private set
    private var address = ""
    private var host = ""
    private var protocol: Byte = 0
    private var notifier: Notifier? = null
    @Volatile
    private var ready = false
    private val nextId = AtomicInteger(1)
    private val pending = ConcurrentHashMap<Int, PendingRequest.Callback>()
    private val listeners = CopyOnWriteArrayList<PathListener>()
    private var reader: Thread? = null
    private var routerModel: Router? = null
    private var fileSync: StoreManager? = null
    private var disconnectAction: (() -> Unit)? = null

    // The user of the last accepted login
    var username = ""
        private set
    // Bytes of the messages received (by the reader) and sent (from any thread), chunk headers
    // included
    @Volatile
    var rxBytes = 0L
        private set
    private val sent = AtomicLong()
    val txBytes: Long
        get() = sent.get()

    // The session encryption the router is asked for; both ends here speak plain messages.
    fun setProtocol(protocol: Byte) {
        this.protocol = protocol
    }

    // Records where the transport is to connect; startTransport opens it.
    fun connect(host: String, port: Int, notifier: Notifier) {
        this.host = host
        this.port = port
        this.notifier = notifier
    }

    // The address as given to create
    fun getAddress(): String = address

    // The host (for the UDP link: the MAC address) the transport connects to
    fun getAddress2(): String = host

    // The domain a single-label host name is looked up in
    open fun defaultDomain(): String = DEFAULT_DOMAIN

    open fun setReady(ready: Boolean) {
        this.ready = ready
    }

    open fun isReady(): Boolean = ready

    // Called whenever nothing came in for a while: a transport that is no longer ready ends the
    // session.
    open fun checkTimeout() {
        if (!isStopped && !isReady()) {
            notifier?.onText("Connection lost")
            close()
        }
    }

    open fun startTransport(context: Context): Boolean = false

    open fun stopTransport() {
    }

    open fun getLastPing(): Long = 0

    open fun getConnectTime(): Long = 0

    /**
     * Opens the transport and starts reading. False when the router could not be reached.
     */
    fun connect(context: Context): Boolean {
        notifier?.onState(STATE_CONNECTING)
        notifier?.onText("Connecting to $host")
        if (isStopped || !startTransport(context)) {
            notifier?.onState(STATE_DISCONNECTED)
            return false
        }
        reader = Thread({ readMessages() }, "router-reader")
        reader!!.start()
        notifier?.onState(STATE_CONNECTED)
        return true
    }

    /**
     * Logs in and waits for the router's answer: its reply, an error (code and text) when it
     * refuses, or null when none came in time.
     */
    fun login(user: String, password: String, context: Context): Message? {
        notifier?.onText("Logging in as $user")
        val request = Message(true, LOGIN_COMMAND, LOGIN_PATH)
        request.setField(LOGIN_USER, user)
        request.setField(LOGIN_PASSWORD, password)
        val reply = await(request)
        if (reply != null && !reply.isError()) {
            username = user
            getServiceManager().connectedSince = System.currentTimeMillis()
            notifier?.onState(STATE_LOGGED_IN)
        }
        return reply
    }

    /**
     * RoMON: asks the router this connection is logged into (the agent) to pass the session on to
     * its RoMON neighbour of id mac (ROMON_START on ROMON_PATH with the neighbour's id). From the
     * agent's answer on, what is sent goes to the neighbour, its login first. The answer (an error
     * when the agent refuses), or null when none came in time.
     */
    fun romonConnect(mac: String): Message? {
        val request = Message(true, ROMON_START, ROMON_PATH)
        request.setField(RomonKeys.ADDRESS, AddressUtils.parseMac(mac))
        return await(request)
    }

    /** Sends the request and waits for its answer, or null when none came in time. */
    private fun await(request: Message): Message? {
        val done = CountDownLatch(1)
        var reply: Message? = null
        sendAsync(request) {
            reply = it
            done.countDown()
        }
        done.await(LOGIN_TIMEOUT, TimeUnit.MILLISECONDS)
        return reply
    }

    fun sendAsync(message: Message, callback: PendingRequest.Callback?) {
        val id = nextId.getAndIncrement()
        message.setMessageId(id)
        if (callback != null) {
            pending[id] = callback
        }
        val bytes = frame(message.toBytes(true, true))
        sent.addAndGet(bytes.size.toLong())
        outQueue.enqueue(bytes)
    }

    fun send(message: Message, callback: PendingRequest.Callback) = sendAsync(message, callback)

    fun sendWithCallback(message: Message, callback: PendingRequest.Callback) = sendAsync(message, callback)

    fun sendRequest(message: Message, callback: PendingRequest.Callback) = sendAsync(message, callback)

    fun sendHandler(request: PendingRequest) = sendAsync(request.message, request.callback)

    fun sendRequest(request: PendingRequest) = sendHandler(request)

    // In list order, each with its own callback
    fun sendMultiple(requests: List<PendingRequest>) {
        for (request in requests) {
            sendHandler(request)
        }
    }

    // The same with the reply handed to a function
    fun send(message: Message, callback: (Message) -> Unit) = sendAsync(message, PendingRequest.Callback { callback(it) })

    // The model of the router on the other end: its menu definitions, packages and skin
    fun getServiceManager(): Router {
        if (routerModel == null) {
            routerModel = Router(this)
        }
        return routerModel!!
    }

    // The same as a property, as most screens read it; its JVM getter is named apart from
    // getServiceManager, which Java callers use.
    val serviceManager: Router
        @JvmName("serviceManager") get() = getServiceManager()

    // The names of the router's objects, one store per path (enum values, interface lists)
    fun getFileSync(): StoreManager {
        if (fileSync == null) {
            fileSync = StoreManager(this)
        }
        return fileSync!!
    }

    /**
     * Loads every object of path into store, with the get-all command of the store's group and
     * flags (when not 0) as REQUEST_FLAGS. A fetch sent within the store's freshness time is not
     * sent again. When the reply is in, the store tells its listeners.
     */
    fun fetchPath(store: MessageStore, path: IntArray, flags: Int) {
        if (store.isFresh()) return
        store.touch()
        val request = Message(true, store.getCmap().getAllCommand(), path)
        if (flags != 0) {
            request.setField(NovaValue.REQUEST_FLAGS, flags)
        }
        sendAsync(request) { reply ->
            if (!reply.isError()) {
                for (item in reply.stdObjects) {
                    store.put(item.index, item)
                }
            }
            store.clear()
        }
    }

    /**
     * Writes data as the router file name, part by part, each request on FILE_PATH carrying the
     * bytes from an offset on (one empty part for an empty file). False when the router refuses a
     * part or does not answer in time. Waits for the replies: not for the UI thread.
     */
    fun writeFile(name: String, data: ByteArray): Boolean {
        var offset = 0
        do {
            val end = minOf(data.size, offset + FILE_WRITE_PART)
            val request = Message(true, FILE_WRITE, FILE_PATH)
            request.setField(NovaValue.STD_NAME, name)
            request.setField(FILE_OFFSET, offset)
            request.setField(FILE_DATA, data.copyOfRange(offset, end))
            val done = CountDownLatch(1)
            var reply: Message? = null
            sendAsync(request) {
                reply = it
                done.countDown()
            }
            done.await(LOGIN_TIMEOUT, TimeUnit.MILLISECONDS)
            val part = reply ?: return false
            if (part.isError()) return false
            offset = end
        } while (offset < data.size)
        return true
    }

    /**
     * Reads the router file name (the package list, a definitions file, the skin) part by part,
     * each request on FILE_PATH asking for the bytes from an offset on. Null when the router has
     * no such file or does not answer in time. Waits for the replies: not for the UI thread.
     */
    fun readFile(name: String): ByteArray? {
        val out = ByteArrayOutputStream()
        while (true) {
            val request = Message(true, FILE_READ, FILE_PATH)
            request.setField(NovaValue.STD_NAME, name)
            request.setField(FILE_OFFSET, out.size())
            val done = CountDownLatch(1)
            var reply: Message? = null
            sendAsync(request) {
                reply = it
                done.countDown()
            }
            done.await(LOGIN_TIMEOUT, TimeUnit.MILLISECONDS)
            val part = reply ?: return null
            if (part.isError()) return null
            val data = part.getByteArrayOrDefault(FILE_DATA, ByteArray(0))
            out.write(data)
            if (data.isEmpty() || out.size() >= part.getIntOrDefault(FILE_SIZE, 0)) {
                return out.toByteArray()
            }
        }
    }

    /** What a download tells the screen that asked for it. */
    interface TransferListener {
        fun onStart()
        fun onProgress(value: Int)
        fun onSize(value: Int)
        fun onFinish()
        fun isCancelled(): Boolean
    }

    /** Reads the router file name into out on a thread of its own, then tells the listener. */
    fun downloadToStream(name: String, out: OutputStream, listener: TransferListener) {
        Thread {
            listener.onStart()
            try {
                val data = readFile(name)
                if (data != null && !listener.isCancelled()) {
                    listener.onSize(data.size)
                    out.write(data)
                    listener.onProgress(100)
                    listener.onFinish()
                }
            } catch (e: IOException) {
            }
        }.start()
    }

    // Loads the object of index key into store, with the get command of the store's group
    fun sendGetWithFlags(store: MessageStore, path: IntArray, flags: Int, key: Int) {
        val request = Message(true, store.getCmap().getCommand(), path)
        request.setIndex(key)
        if (flags != 0) {
            request.setField(NovaValue.REQUEST_FLAGS, flags)
        }
        sendAsync(request) { reply ->
            if (!reply.isError()) {
                store.put(key, reply)
            }
            store.clear()
        }
    }

    fun addListener(listener: PathListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: PathListener) {
        listeners.remove(listener)
    }

    // Run once when the connection closes, after the Notifier heard of it
    fun setDisconnectAction(action: () -> Unit) {
        disconnectAction = action
    }

    @Synchronized
    fun close() {
        if (isStopped) return
        isStopped = true
        stopTransport()
        inQueue.close()
        outQueue.close()
        pending.clear()
        listeners.clear()
        notifier?.onState(STATE_DISCONNECTED)
        disconnectAction?.invoke()
    }

    private fun readMessages() {
        while (!isStopped) {
            val bytes = inQueue.pollBytes(POLL_INTERVAL, TimeUnit.MILLISECONDS)
            if (bytes == null) {
                checkTimeout()
                continue
            }
            rxBytes += bytes.size
            val message = try {
                Message(unframe(bytes))
            } catch (e: IllegalArgumentException) {
                continue
            }
            deliver(message)
        }
    }

    private fun deliver(message: Message) {
        val callback = if (message.messageId != 0) pending.remove(message.messageId) else null
        if (callback != null) {
            callback.onMessage(message)
            return
        }
        var taken = false
        for (listener in listeners) {
            if (listener.matches(message)) {
                listener.callback?.onMessage(message)
                taken = true
            }
        }
        if (!taken) {
            notifier?.onMessage(message)
        }
    }

    companion object {
        const val STATE_DISCONNECTED = 0
        const val STATE_CONNECTING = 1
        const val STATE_CONNECTED = 2
        const val STATE_LOGGED_IN = 3

        // The login: a request on LOGIN_PATH with the user's name and password. The router's reply
        // tells what it is.
        @JvmField val LOGIN_PATH = intArrayOf(13, 4)
        const val LOGIN_COMMAND = 1
        @JvmField val LOGIN_USER = NovaValue.StringValue(1)
        @JvmField val LOGIN_PASSWORD = NovaValue.StringValue(3)
        @JvmField val IDENTITY = NovaValue.StringValue(0x10)
        @JvmField val BOARD = NovaValue.StringValue(0x11)
        @JvmField val ARCHITECTURE = NovaValue.StringValue(0x12)
        @JvmField val VERSION = NovaValue.StringValue(0x13)
        // "name version" per installed package
        @JvmField val PACKAGES = NovaValue.StringArrayValue(0x14)
        // The user's policy bits, which the session keeps as Router.flags
        @JvmField val POLICY = NovaValue.U32Value(0x15)
        // The quick setup types it offers, which the session keeps as Router.featureMask
        @JvmField val FEATURES = NovaValue.U32Value(0x16)

        // RoMON, on the agent: ROMON_START on ROMON_PATH checks that RoMON is on; with a
        // neighbour's id (RomonKeys.ADDRESS) it passes the session on to that neighbour.
        @JvmField val ROMON_PATH = intArrayOf(127, 2)
        const val ROMON_START = 9

        // The router's files: FILE_READ on FILE_PATH with the file's name (STD_NAME) and an
        // offset answers the file's size and its bytes from that offset on.
        @JvmField val FILE_PATH = intArrayOf(2, 2)
        const val FILE_READ = 3
        // FILE_WRITE on FILE_PATH with the file's name, an offset and bytes writes them there; a
        // write at offset 0 starts the file anew.
        const val FILE_WRITE = 2
        private const val FILE_WRITE_PART = 4096
        @JvmField val FILE_OFFSET = NovaValue.U32Value(1)
        @JvmField val FILE_SIZE = NovaValue.U32Value(2)
        @JvmField val FILE_DATA = NovaValue.RawValue(3)

        private const val DEFAULT_DOMAIN = "local"
        private const val QUEUE_SIZE = 1024
        private const val POLL_INTERVAL = 500L
        private const val LOGIN_TIMEOUT = 10000L
        private const val CHUNK = 255
        private const val FLAG = 1

        /**
         * A connection to the router at address: over the UDP/MAC link to a MAC address
         * (UdpConnection), else over TCP to a host name, IPv4 or IPv6 address with an optional port
         * (8291 when none), each given as TcpSocketConnection reads it.
         */
        @JvmStatic
        fun create(address: String, protocol: Byte, notifier: Notifier): RouterConnection {
            val connection: RouterConnection = if (AddressUtils.isMac(address))
                UdpConnection(address, protocol, notifier)
            else
                TcpSocketConnection(address, protocol, notifier)
            connection.address = address
            return connection
        }

        // A message's bytes as chunks
        @JvmStatic
        fun frame(bytes: ByteArray): ByteArray {
            val out = ByteArrayOutputStream(bytes.size + bytes.size / CHUNK * 2 + 2)
            var offset = 0
            while (true) {
                val length = minOf(CHUNK, bytes.size - offset)
                out.write(length)
                out.write(FLAG)
                out.write(bytes, offset, length)
                offset += length
                if (length < CHUNK) return out.toByteArray()
            }
        }

        // The chunks of one message, their headers dropped
        @JvmStatic
        fun unframe(chunks: ByteArray): ByteArray {
            val out = ByteArrayOutputStream(chunks.size)
            var offset = 0
            while (offset + 2 <= chunks.size) {
                val length = minOf(chunks[offset].toInt() and 0xFF, chunks.size - offset - 2)
                out.write(chunks, offset + 2, length)
                offset += length + 2
            }
            return out.toByteArray()
        }
    }
}
