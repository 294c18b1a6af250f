/*
 * Handles two broadcasts. A "monitor_stop" action stops the monitor named by its "monitor_key"
 * extra. A WATCHTIK action with a non-blank "testrep" extra passes that text to the application's
 * registerExtension. register adds a filter for the WATCHTIK action only.
 */
package com.garlevan.android.tikapp.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.garlevan.android.tikapp.MikroTikAplication
import com.garlevan.android.tikapp.services.ConnectionService
import java.util.Vector

class MessageReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        var intent = intent ?: return
        val action = intent.action
        // Kotlin's equals on a nullable String is null-safe, so an intent without an action
        // matches neither branch and is ignored.
        if (action.equals("monitor_stop")) {
            intent.getStringExtra("monitor_key")?.let {
                ConnectionService.stopMonitor(it)
            }
            return
        }

        if (!action.equals("com.garlevan.android.tikapp.WATCHTIK"))
            return

        val responses = intent.getStringExtra("testrep")
        if (responses != null && !responses.isBlank()) {
            showMessage(intent, responses)
        }
    }

    private fun showMessage(intent: Intent, extra: String) {
        val kCode = MikroTikAplication.self
        kCode.registerExtension(extra)
    }

    companion object {
        private var messages = Vector<Any>()
        private var enabled = true

        fun register(applicationContext: Context) {
            val filter = IntentFilter("com.garlevan.android.tikapp.WATCHTIK")
            // Each call registers a new receiver instance and keeps no reference to it, so calling
            // register twice delivers each broadcast twice.
            val receiver = MessageReceiver()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 the receiver is registered with RECEIVER_EXPORTED, so broadcasts
                // sent by other apps reach it too.
                applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                applicationContext.registerReceiver(receiver, filter)
            }
        }
    }
}
