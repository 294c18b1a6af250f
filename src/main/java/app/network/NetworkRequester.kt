/*
 * Asks ConnectivityManager for a network that matches a NetworkRequest and reports a single
 * outcome to a NetworkListener. That outcome is the first available network, or unavailability if
 * the system reports none or the timeout runs out first. requestWithTimeout links a
 * RequestNetworkCallback to a Timer and a TimeoutTask, schedules the task and then registers the
 * callback. The first path to win claim unregisters the callback, cancels the timer and notifies
 * the listener. Any later event returns early.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import java.util.Timer
import java.util.TimerTask

abstract class NetworkRequester
{
    companion object
    {
        class TimeoutTask(private val manager: ConnectivityManager,
                          private val networkCallback: RequestNetworkCallback,
                          private val callback: NetworkListener) : TimerTask()
        {
            /**
             * Runs on the Timer thread. It goes through the callback's onUnavailable so the same
             * claim guard decides the outcome.
             */
            override fun run()
            {
                networkCallback.onUnavailable()
            }
        }

        class RequestNetworkCallback(private val manager: ConnectivityManager,
                                     private val callback: NetworkListener) : ConnectivityManager.NetworkCallback()
        {
            /**
             * Set once by whichever event arrives first. Access is synchronized because system
             * callbacks and the timeout run on different threads.
             */
            private var done = false

            var timeoutTask: TimerTask? = null

            var timer: Timer? = null

            @Synchronized
            private fun claim(): Boolean
            {
                if (done) return false
                done = true
                return true
            }

            override fun onAvailable(network: Network)
            {
                if (!claim()) return
                manager.unregisterNetworkCallback(this)
                timeoutTask?.cancel()
                timer?.cancel()
                callback.onAvailable(network)
                super.onAvailable(network)
            }

            override fun onUnavailable()
            {
                if (!claim()) return
                manager.unregisterNetworkCallback(this)
                timeoutTask?.cancel()
                timer?.cancel()
                callback.onUnavailable()
                super.onUnavailable()
            }
        }

        fun requestWithTimeout(context: Context, request: NetworkRequest, callback: NetworkListener, timeout: Long)
        {
            // The application context is used, so the given context is not tied to the manager.
            val appContext = context.applicationContext
            val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val timer = Timer()
            val networkCallback = RequestNetworkCallback(manager, callback)
            val timeoutTask = TimeoutTask(manager, networkCallback, callback)
            // Both fields are set before scheduling, so the callback can always cancel the pending
            // timeout.
            networkCallback.timeoutTask = timeoutTask
            networkCallback.timer = timer
            timer.schedule(timeoutTask, timeout)
            manager.requestNetwork(request, networkCallback)
        }
    }

    interface NetworkListener
    {
        fun onAvailable(network: Network)

        fun onUnavailable()
    }
}
