/*
 * Turns a list of monitor fields into one ongoing, silent, minimum-priority notification whose
 * body holds one line per field. When the caller allows it and the extension is enabled, it also
 * sends the first broadcast-flagged field as a tab-separated string to a receiver in another
 * package. Dismissing the notification fires a broadcast that carries the monitor key to the app's
 * own receiver.
 */
package app.monitor

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.resources.ColorIds
import app.resources.DrawableIds
import com.garlevan.android.tikapp.MikroTikAplication
import com.garlevan.android.tikapp.receivers.MessageReceiver
import com.garlevan.android.tikapp.utils.SizeLimits

class MonitorNotifier(private val fields: List<MonitorField>, private val monitorKey: String) {
    fun post(context: Context, notificationId: Int, broadcastEligible: Boolean) {
        val notificationParts = StringBuilder()
        var title: String? = ""
        // Each field adds a "label: value" line. The title ends up as the last field's title and
        // stays empty when fields is empty.
        for (field in fields) {
            title = field.title
            val label = field.label
            val value = field.value
            notificationParts.append(label).append(": ").append(value).append("\n")
        }

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationStyle = NotificationCompat.BigTextStyle()
        notificationStyle.bigText(notificationParts.toString())
        notificationStyle.setBigContentTitle(title)

        val notificationBuilder = NotificationCompat.Builder(context, "tikapp_monitor")
                .setSmallIcon(DrawableIds.notificationIcon)
                .setStyle(notificationStyle)
                .setContentTitle(title)
                .setSortKey("B_$notificationId")
                .setColor(ContextCompat.getColor(context, ColorIds.extB))
                .setTimeoutAfter(15000)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setShowWhen(false)
                .setSound(null)
                .setOngoing(true)

        // Forward the first field flagged for broadcast to the WatchTik companion app
        if (broadcastEligible && MikroTikAplication.self.hasExtension(MikroTikAplication.Extension.WATCHTIK_GARMIN)) {
            var broadcastField: MonitorField? = null

            for (field in fields) {
                if (field.broadcast) {
                    broadcastField = field
                    break
                }
            }

            if (broadcastField != null) {
                val label = broadcastField.label
                val msg = broadcastField.value
                val raw = broadcastField.raw.joinToString("\t")

                val intent = Intent()
                // The parts are joined by tabs; for example, title CPU, label Load, value 5% and
                // raw [5, 100] give 1, CPU, Load, 5%, 5 and 100 separated by tabs.
                val broadcastMsg = "1" + "\t" + title + "\t" + label + "\t" + msg + "\t" + raw
                intent.action = "com.garlevan.android.tikapp.WATCHTIK"
                intent.putExtra("message", broadcastMsg)
                // Lets the explicit broadcast reach the target package even when that package is
                // in the stopped state.
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                intent.component = ComponentName("com.garlevan.android.watchtik", "com.garlevan.android.watchtik.receivers.MessageReceiver")
                context.sendBroadcast(intent)
            }
        }

        // On dismissal, the monitor_stop action is sent to the app's MessageReceiver with this
        // notifier's key.
        val deleteIntent = Intent(context, MessageReceiver::class.java)
        deleteIntent.action = "monitor_stop"
        deleteIntent.putExtra("monitor_key", monitorKey)
        deleteIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // The current time, truncated to Int, is the request code, and FLAG_CANCEL_CURRENT cancels
        // any matching earlier PendingIntent instead of reusing its old extras.
        notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(context,
                System.currentTimeMillis().toInt(), deleteIntent,
                SizeLimits.pendingIntentFlags() or PendingIntent.FLAG_CANCEL_CURRENT))

        // Any failure to post is swallowed, so the caller gets no sign that nothing was shown.
        try {
            notificationManager.notify(notificationId, notificationBuilder.build())
        } catch (ignored: Exception) {
        }
    }
}
