/*
 * RouterConnection.Notifier whose five callbacks all do nothing. It can be passed where a notifier
 * is required but text, progress, size, message and state updates are not needed.
 */
package com.garlevan.android.tikapp.activities

import app.menu.message.Message
import app.queue.RouterConnection

class StatusListener : RouterConnection.Notifier {
    override fun onText(status: String) {

    }

    override fun onProgress(progress: Int) {

    }

    override fun onSize(size: Int) {

    }

    override fun onMessage(m: Message) {

    }

    override fun onState(state: Int) {

    }

}
