/*
 * Keeps one default-network callback per activity in a map: register builds the callback and
 * stores it under the activity, and unregister removes and releases it. Until unregister runs, the
 * map holds both the callback and the activity.
 */
package com.valvonex.sdwan

import android.app.Activity
import android.net.ConnectivityManager
import android.net.Network

/**
 * Calls back on the UI thread when the default network comes back or changes after registration;
 * the network found at registration gives no call.
 */
object NetworkReceiver {
    private val callbacks = HashMap<Activity, ConnectivityManager.NetworkCallback>()

    fun register(activity: Activity, onChange: () -> Unit) {
        val manager = activity.getSystemService(ConnectivityManager::class.java)
        val callback = object : ConnectivityManager.NetworkCallback() {
            private var current: Network? = manager.activeNetwork

            override fun onAvailable(network: Network) {
                // A repeat onAvailable for the network already held is dropped. Once onLost has
                // cleared it, the same network coming back counts as a change.
                if (network == current) return
                current = network
                activity.runOnUiThread(onChange)
            }

            override fun onLost(network: Network) {
                if (network == current) current = null
            }
        }
        manager.registerDefaultNetworkCallback(callback)
        callbacks[activity] = callback
    }

    fun unregister(activity: Activity) {
        val callback = callbacks.remove(activity) ?: return
        // runCatching absorbs the exception the system throws if this callback is no longer
        // registered.
        runCatching {
            activity.getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(callback)
        }
    }
}
