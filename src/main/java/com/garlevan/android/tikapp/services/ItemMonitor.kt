/*
 * Polls the router for one ConfigGroup at one object index and posts the watched fields as a
 * notification. ConnectionService.startMonitor creates one monitor per key, then calls addField
 * and start. Each response is resolved against the group. Each field with a matching entry becomes
 * a MonitorField with its display text and graph values, and MonitorNotifier posts them with id
 * monitorId + 8900. stop halts the poller, and start can run it again.
 */
package com.garlevan.android.tikapp.services

import android.util.Log
import com.garlevan.android.tikapp.MikroTikAplication
import R.ConfigSession
import app.menu.ConfigGroup
import app.menu.FormField
import app.menu.message.Message
import app.monitor.MonitorField
import app.monitor.MonitorNotifier
import app.sync.ItemPoller
import java.lang.ref.WeakReference

class ItemMonitor(
    val monitorId: Int,
    val map: ConfigGroup,
    private val objectIndex: Int
) {
    private var pollerStarted: Boolean = false
    /**
     * activeConnection is read once, when the monitor is constructed.
     */
    private val poller = ItemPoller(ConnectionService.activeConnection)
    private val fields = ArrayList<FormField>()
    /**
     * Holds the field last passed to addField; its MonitorField is flagged in each post.
     */
    private var lastField: WeakReference<FormField> = WeakReference(null)
    val key: String get() = "${map.getPath().joinToString("_")}+${objectIndex}"

    init {
        poller.fieldIds = map.getPath()
        poller.requestType = map.priority
        poller.priority = objectIndex
        poller.pollInterval = (map.depth)
        poller.maxCount = map.limit
        poller.buildRequest()
        poller.listener = object : ItemPoller.ItemListener {
            override fun onMessage(obj: Message) {}

            override fun onResponse(message: Message) {
                val rsp = ConfigSession.fromResolved(message, map, true)
                val result = ArrayList<MonitorField>()

                for (field in fields) {
                    // Fields with no matching entry in this response are left out of the post.
                    val entry = rsp.findMatchingEntry(field) ?: continue
                    val name = field.name
                    val value = entry.displayText
                    // A blank root name falls back to the group's display name.
                    val device = rsp.rootName.takeUnless { it.isBlank() } ?: map.displayName
                    val graphValues = ArrayList<Long>()
                    // With children, each child's number is a graph point. Otherwise the entry's
                    // own number is the only point. Entries without numbers give no points.
                    if (entry.children.isNotEmpty()) {
                        for (child in entry.children) {
                            child?.optionalNumber?.toLong()?.let { graphValues.add(it) }
                        }
                    } else {
                        entry.optionalNumber?.toLong()?.let { graphValues.add(it) }
                    }
                    result.add(MonitorField(device, name, value, graphValues, field == lastField.get()))
                }
                val notifier = MonitorNotifier(result, key)
                // Only the monitor most recently passed to startMonitor posts with isLastMonitor
                // true.
                val isLastMonitor = ConnectionService.lastMonitor.get()?.let { it.monitorId == monitorId } ?: false
                notifier.post(MikroTikAplication.self, monitorId + 8900, isLastMonitor)
            }

            override fun onStop() {}
        }
    }

    fun addField(field: FormField) {
        lastField = WeakReference(field)
        // A field already watched is not added twice, but it still becomes the last field.
        if (!fields.contains(field)) {
            Log.d("ItemMonitor", "Added field: ${field.name}")
            fields.add(field)
        } else {
            Log.d("ItemMonitor", "Field already added: ${field.name}")
        }
    }

    fun start() {
        // pollerStarted stops repeated start calls from starting the poller twice; stop clears it,
        // so start can resume.
        if (!pollerStarted) {
            Log.d("ItemMonitor", "Poller started")
            pollerStarted = true
            poller.start(true)
        }
    }

    fun stop() {
        Log.d("ItemMonitor", "Poller stopped")
        pollerStarted = false
        poller.stop()
    }
}
