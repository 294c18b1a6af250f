/*
 * Runs as a foreground service that shows the shared router connection state in a status
 * notification. The shared state lives in its companion object. onStartCommand enters the
 * foreground, starts a resource poller on activeConnection with a poll interval of 1000 and hooks
 * the connection's disconnect action. Each poll response fills stats and session.product, then
 * redraws the notification with CPU, memory, connection time and traffic rates. The companion also
 * holds the ItemMonitors keyed by menu path and object index; startMonitor creates them on first
 * use, and stopMonitor or disconnect stops them.
 */
package com.garlevan.android.tikapp.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import app.codes.CommandIds
import com.garlevan.android.tikapp.activities.NorlarixActivity
import com.garlevan.android.tikapp.utils.SizeLimits
import app.menu.filter.Router
import app.menu.ConfigGroup
import app.menu.FormField
import app.menu.message.Message
import app.network.AddressUtils
import app.network.ByteSizeFormatter
import app.queue.RouterConnection
import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.ResourceIds
import app.sync.ItemPoller
import java.lang.ref.WeakReference
import java.util.HashMap

class ConnectionService : Service() {
    /**
     * Non-null once polling has started; startPolling returns early while it is set, so no second
     * poller is created.
     */
    private var poller: ItemPoller? = null
    /**
     * Keeps the last user@address, so the disconnected title still names the router after the
     * connection is gone.
     */
    private var identity: String = "unknown"
    private var uptime: String = "00:00:00"
    /**
     * lastSampleTime, lastRx and lastTx hold the previous update's time and byte counters, from
     * which the next update derives rates.
     */
    private var lastSampleTime: Long = 0
    private var lastRx: Long = 0
    private var lastTx: Long = 0

    private fun startPolling() {
        if (poller != null || activeConnection == null)
            return
        var poller = ItemPoller(activeConnection)
        // Placeholders give readers of stats values before the first response arrives.
        stats["cpu"] = "0%"
        stats["memory"] = "0.0 MiB/0.0 MiB"
        stats["uptime"] = "0d 00:00:00"
        stats["version"] = "0.0"
        stats["guestssid"] = ""

        poller.fieldIds = intArrayOf(24, 2)
        poller.requestType = 16646157
        poller.priority = -1
        poller.pollInterval = 1000
        poller.buildRequest()
        poller.listener = object : ItemPoller.ItemListener {
            override fun onMessage(obj: Message) {
            }

            override fun onResponse(rsp: Message) {
                val cpu = rsp.getIntOrDefault(CommandIds.CPU_LOAD, 0)
                // Memory counts are multiplied by 1024 before formatting, so a reported 65536 is
                // passed on as 67108864.
                val memUsed = rsp.getIntOrDefault(CommandIds.USED_MEMORY, 0).toLong() * 1024
                val memTotal = rsp.getIntOrDefault(CommandIds.TOTAL_MEMORY, 0).toLong() * 1024
                val uptimeSecs = rsp.getIntOrDefault(CommandIds.UPTIME, 0)
                val version = rsp.getStringOrDefault(CommandIds.VERSION, "")

                var uptime = AddressUtils.clockToString(uptimeSecs)
                var memUsedStr = ByteSizeFormatter.humanReadableLong(memUsed, false)
                var memTotalStr = ByteSizeFormatter.humanReadableLong(memTotal, false)
                stats["cpu"] = "$cpu%"
                stats["memory"] = "$memUsedStr/$memTotalStr"
                stats["uptime"] = uptime
                stats["version"] = version
                (rsp.getStringOrDefault(CommandIds.DISPLAY_NAME, "")).also {
                    stats["disp_name"] = it
                    // The display name also goes into session.product, on the session that
                    // disconnect replaces.
                    session.product = it
                }
                // Each response redraws the notification, so its text and rates refresh at the
                // poll rate.
                updateNotification()
            }

            override fun onStop() {
            }
        }
        poller.start(true)
        this.poller = poller
    }

    /**
     * Stops the resource poller and every monitor, then resets the shared connection, session and
     * stats.
     */
    fun disconnect() {
        poller?.stop()
        monitors.values.toList().forEach { it.stop() }
        monitors.clear()
        activeConnection = null
        session = Router()
        stats.clear()
    }

    /**
     * With no status and a live connection, the title is user@address and the content is CPU and
     * memory from stats. The notification is ongoing, opens NorlarixActivity and offers a
     * disconnect action. With a status, or with no connection, the status is shown under
     * "<identity> Disconnected" as a separate notification.
     */
    fun updateNotification(status: String? = null) {
        var title = identity + " Disconnected"
        var content = ""
        var sub = ""
        if (status == null && activeConnection != null) {
            identity = "${activeConnection?.username}@${activeConnection?.getAddress2()}"
            title = "${activeConnection?.username}@${activeConnection?.getAddress2()}"
            var cpu = stats["cpu"]
            var mem = stats["memory"]
            content = "CPU: $cpu | Mem: $mem"
        } else {
            content = status ?: ""
        }

        // Connection time in the title, traffic rates since the previous update in the sub text
        if (status == null) {
            activeConnection?.let { connection ->
                val now = System.currentTimeMillis()
                val rx = connection.rxBytes
                val tx = connection.txBytes
                val connectedSince = session.connectedSince
                val elapsed = now - connectedSince
                // A connectedSince of zero means no start time is known, so no elapsed time is
                // added to the title.
                if (connectedSince > 0L) {
                    val elapsedStr = AddressUtils.clockToString((elapsed / 1000).toInt())
                    uptime = elapsedStr
                    title = "$title ($elapsedStr)"
                }
                val sampleInterval = now - lastSampleTime
                val rxDelta = (rx - lastRx).toFloat()
                // Byte deltas are scaled to one second and multiplied by 8. For example, 250000
                // bytes received over 2000 ms gives a scale of 0.5, so 125000 bytes a second is
                // shown as 1000000 bits a second. On the first update lastSampleTime is zero, so
                // the rate comes out near zero.
                val scale = 1000f / sampleInterval
                val txRate = ((tx - lastTx) * scale).toLong()
                lastSampleTime = now
                sub = "Rx: " + AddressUtils.humanReadableByteRate((rxDelta * scale).toLong() * 8, true) +
                        ", Tx: " + AddressUtils.humanReadableByteRate(txRate * 8, true)
                lastRx = rx
                lastTx = tx
            }
        }

        // Same channel as the foreground notification in onStartCommand. The channel is not
        // created here, so from API 26 it must already exist for the notification to show.
        val channelId = "tikapp_status"
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(this, channelId)
            .setChannelId(channelId)
            .setSmallIcon(DrawableIds.statusIcon)
            .setContentTitle(title)
            .setContentText(content) // Show status/message as main content
            .setSubText(sub)
            .setSortKey("A")
            .setColor(ContextCompat.getColor(this, ColorIds.notificationColor))
            .setSound(null)

        var exception: Exception? = null
        if (activeConnection != null && status == null) {
            val intent = Intent(baseContext, NorlarixActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val action = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            val pendingIntent = PendingIntent.getActivity(baseContext, 0, intent, action)
            builder.setContentIntent(pendingIntent)
            builder.setOngoing(true)
            // Dismissed 15 seconds after posting unless posted again, so it lapses once poll
            // responses stop.
            builder.setTimeoutAfter(15000)

            val disconnectIntent = Intent(baseContext, NorlarixActivity::class.java)
            disconnectIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            disconnectIntent.putExtra("disconnect", true)
            disconnectIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            val disconnectFlags = (SizeLimits.pendingIntentFlags() or PendingIntent.FLAG_UPDATE_CURRENT)
            // Own request code, so the "disconnect" extra is not copied into the content intent
            val disconnectPendingIntent = PendingIntent.getActivity(
                baseContext,
                1,
                disconnectIntent,
                disconnectFlags
            )
            builder.addAction(
                DrawableIds.disconnectIcon,
                getString(ResourceIds.disconnectLabel),
                disconnectPendingIntent
            )
            // notify errors are caught, so a failed post does not break the poll callback that
            // called this.
            try {
                notificationManager.notify(NorlarixActivity.notificationId, builder.build())
            } catch (e: Exception) {
                exception = e
            }
        } else {
            try {
                // Status notifications use the next id, so they neither replace the ongoing one
                // nor vanish with its timeout.
                notificationManager.notify((NorlarixActivity.notificationId + 1), builder.build())
            } catch (e: Exception) {
                exception = e
            }
        }
    }

    companion object {
        /**
         * Set only by this service: true in onStartCommand, false in onDestroy.
         */
        var connected: Boolean = false
            private set
        /**
         * ItemMonitor reads activeConnection when it is constructed, so it must be set before
         * startMonitor.
         */
        var activeConnection: RouterConnection? = null
        var session: Router = Router()
        /**
         * Only grows, so each new ItemMonitor gets a distinct id, which ItemMonitor offsets to
         * form its notification id.
         */
        private var monitorCount: Int = 0

        var stats: HashMap<String, String> = HashMap<String, String>()
            private set
        val monitors: HashMap<String, ItemMonitor> = HashMap<String, ItemMonitor>()
        /**
         * Points to the monitor most recently passed to startMonitor; ItemMonitor compares ids
         * with it to set the flag it passes to MonitorNotifier.
         */
        var lastMonitor: WeakReference<ItemMonitor> = WeakReference(null)

        /**
         * Stops and removes the monitor for key; an unknown key only logs.
         */
        fun stopMonitor(key: String) {
            monitors[key]?.stop()
            monitors.remove(key)
            Log.i("ItemMonitor", "Removed [$key]. ${monitors.size} remaining")
        }

        fun startMonitor(
            map: ConfigGroup,
            field: FormField,
            objectIndex: Int
        ) {
            // Joins the path with underscores and appends the index, so path [5, 7] with index 3
            // gives "5_7+3", the same form as ItemMonitor.key.
            val key = "${map.getPath().joinToString("_")}+${objectIndex}"
            // A repeated key reuses its monitor and only adds the field; start does nothing while
            // that monitor's poller runs.
            if (!monitors.containsKey(key)) {
                Log.d("ItemMonitor", "New monitor: $key")
                monitors[key] = ItemMonitor(monitorCount, map, objectIndex)
                monitorCount++
            }
            val monitor = monitors[key] ?: return
            lastMonitor = WeakReference(monitor)
            monitor.addField(field)
            monitor.start()
        }

        fun getStat(key: String, fallback: String = ""): String = stats[key] ?: fallback
        fun putStat(key: String, value: String) {
            stats[key] = value
        }

        fun hasStat(key: String): Boolean = stats.containsKey(key)
    }

    /**
     * Binding is refused, so clients can only start the service.
     */
    override fun onBind(intent: Intent?): IBinder? {
        Log.d("ConnectionService", "onBind()")
        return null;
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        Log.d("ConnectionService", "onDestroy()")
        // disconnect clears the shared connection, so a later start needs a new activeConnection.
        disconnect()
        connected = false
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channelId = "tikapp_status"
        val notification = NotificationCompat.Builder(this, channelId)
            .setChannelId(channelId)
            .build()
        // A foreground service must call startForeground soon after it is started; the
        // connected-device type is passed from API 30, and 0 before.
        startForeground(
            8291,
            notification,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            else
                0
        )

        connected = true
        startPolling()
        // When the connection reports a disconnect, the notification switches to the disconnected
        // message.
        activeConnection?.setDisconnectAction {
            updateNotification(getString(ResourceIds.disconnectedMessage))
        }
        // 1 is START_STICKY, so Android may restart the service after killing it, passing a null
        // intent.
        return 1
    }
}
