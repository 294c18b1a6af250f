package net.valroza

import app.queue.MessageQueue
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

/**
 * The TCP framing: moves whole frames between the socket and the connection's two queues. On the
 * stream a frame is a run of chunks, each [length][flag][length bytes]; a chunk of 255 bytes is
 * followed by more of the same frame, so the first shorter one (possibly empty) ends it. The UDP
 * link carries the same chunks, and frames go on inQueue with their chunk headers, as it queues
 * them. What the connection puts on outQueue is written out as it is.
 *
 * run() reads the socket on the calling thread and starts a second thread for writing. Closing the
 * socket ends the read, and shutdown() ends the writer once what is queued is written.
 */
class CommandLoop(private val input: InputStream, private val inQueue: MessageQueue,
                  private val output: DataOutputStream, private val outQueue: MessageQueue) : Runnable {
    @Volatile private var open = true
    @Volatile private var lastRead: Long = 0
    private var started: Long = 0
    private var writer: Thread? = null

    fun isOpen(): Boolean = open

    // When the last chunk came in, in ms since the epoch; 0 before any.
    fun lastPingTime(): Long = lastRead

    // When the loop started, in ms since the epoch.
    fun connectTime(): Long = started

    fun shutdown() {
        open = false
        writer?.interrupt()
        // The writer sends what is still queued before the socket closes.
        if (Thread.currentThread() != writer) writer?.join(1000)
    }

    override fun run() {
        started = System.currentTimeMillis()
        writer = Thread({ writeFrames() }, "iocommand-out")
        writer!!.start()
        val data = DataInputStream(input)
        val frame = ByteArrayOutputStream()
        try {
            while (open) {
                val length = data.readUnsignedByte()
                val flag = data.readUnsignedByte()
                val chunk = ByteArray(length)
                data.readFully(chunk)
                lastRead = System.currentTimeMillis()
                frame.write(length)
                frame.write(flag)
                frame.write(chunk)
                if (length != 0xFF) {
                    inQueue.submit(frame.toByteArray())
                    frame.reset()
                }
            }
        } catch (e: IOException) {
            // end of stream or socket closed
        }
        shutdown()
    }

    private fun writeFrames() {
        try {
            while (open) {
                val bytes = outQueue.takeBytes() ?: break
                output.write(bytes)
                output.flush()
            }
        } catch (e: InterruptedException) {
        } catch (e: IOException) {
        }
        // What was queued before the close still goes out: a command sent just before the session
        // ends (a reboot) reaches the router. An interrupt (one that came during a write, or the
        // reader's own shutdown as it ends) does not end it.
        while (true) {
            try {
                output.write(outQueue.pollBytes(0, TimeUnit.MILLISECONDS) ?: break)
                output.flush()
            } catch (e: InterruptedException) {
            } catch (e: IOException) {
                break
            }
        }
        open = false
    }
}
