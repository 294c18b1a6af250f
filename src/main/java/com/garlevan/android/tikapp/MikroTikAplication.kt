/*
 * Application subclass that keeps a weak reference to itself, so other code can reach the running
 * instance through the static `self`. At start-up it calls MessageReceiver.register and sends an
 * explicit broadcast to a receiver in a separate package. It keeps a duplicate-free list of
 * enabled extensions, filled from string names. It also creates one shared Wi-Fi multicast lock on
 * first use and hands it out through `acquireMulticastLock` and `releaseMulticastLock`.
 */
package com.garlevan.android.tikapp

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.util.Log
import com.garlevan.android.tikapp.receivers.MessageReceiver
import java.lang.ref.WeakReference

class MikroTikAplication : Application() {

    enum class Extension {
        WATCHTIK_GARMIN,
    }


    companion object {
        /**
         * Assigned in the init block, so it is set once the instance is constructed. Reading
         * `self` earlier throws because the lateinit is uninitialized, and `!!` throws if the
         * referent has been cleared.
         */
        private lateinit var weakSelf: WeakReference<MikroTikAplication>
        val self: MikroTikAplication get() {
            return weakSelf.get()!!
        }
    }



    private val extensions = ArrayList<Extension>()
    private var multicastLock: WifiManager.MulticastLock? = null
    init {
        weakSelf = WeakReference(this)
    }

    /**
     * Creates the lock only on the first read and caches it in multicastLock. Acquire and release
     * therefore always act on the same lock object.
     */
    private val multicastLockId: WifiManager.MulticastLock?
        get() {
            if (multicastLock == null) {
                val wifi = getSystemService(Context.WIFI_SERVICE) as WifiManager
                multicastLock =wifi.createMulticastLock("lock")
            }
            return multicastLock
        }

    private var created  = false
    override fun  onCreate() {
        created = true
        super.onCreate()
        notifyWatchtik()
    }

    /**
     * FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the target receiver even when that
     * app is in the stopped state, such as never launched or force-stopped.
     */
    private fun notifyWatchtik() {
        MessageReceiver.register(this)
        val i = Intent()
        i.let {
            it.action = "com.garlevan.android.tikapp.WATCHTIK"
            it.putExtra("test", true)
            it.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            it.component = ComponentName(
                "com.garlevan.android.watchtik",
                "com.garlevan.android.watchtik.receivers.MessageReceiver"
            )
            sendBroadcast(it)

        }
    }
    /**
     * The isHeld check prevents a second acquire. Multicast locks are reference-counted by
     * default, so each extra acquire would need its own release.
     */
    fun acquireMulticastLock() {
        val mulLock = multicastLockId
        if (mulLock!=null && !mulLock.isHeld) {
            mulLock.acquire()
        }
    }

    fun hasExtension(ext: Extension): Boolean {
        return extensions.contains(ext)
    }
    /**
     * Keeps each Extension in the list at most once, so calling this again with the same value
     * does nothing.
     */
    fun addExtension(ext: Extension) {
        if (!extensions.contains(ext)) {
            extensions.add(ext)
        }
    }
    /**
     * Only the exact string "watchtik_garmin" is recognized; any other name is ignored without a
     * log entry.
     */
    fun registerExtension(ext: String) {
        if (ext=="watchtik_garmin") {
            Log.d("MikroTik","Register Extension WATCHTIK_GARMIN")
            addExtension(Extension.WATCHTIK_GARMIN)
        }

    }

    /**
     * Releasing only while held avoids the exception a reference-counted lock throws when it is
     * released more times than acquired.
     */
    fun releaseMulticastLock() {
        val mulLock = multicastLockId
        if (mulLock!=null && mulLock.isHeld) {
            mulLock.release()
        }
    }
}
