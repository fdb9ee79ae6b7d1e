/*
 * Forwards default-network availability from ConnectivityManager to one listener: start registers
 * a callback that reports true on onAvailable and false on onLost, and stop unregisters it. The
 * callback field marks a live registration, so repeated start calls are ignored until stop clears
 * it.
 */
package com.dalvitro.evovoice.connection

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network

class AndroidNetworkSignals(
    private val context: Context,
) : NetworkSignals {
    private var callback: ConnectivityManager.NetworkCallback? = null

    override fun start(listener: (Boolean) -> Unit) {
        if (callback != null) return
        if (context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Without the permission no callback is registered; nothing is watched.
            return
        }
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return
        val next = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = listener(true)

            override fun onLost(network: Network) = listener(false)
        }
        try {
            manager.registerDefaultNetworkCallback(next)
            // Stored only after registration succeeds, so a throwing register leaves start free to
            // try again.
            callback = next
        } catch (@Suppress("TooGenericExceptionCaught") _: RuntimeException) {
        }
    }

    override fun stop() {
        val current = callback ?: return
        // Cleared before unregistering, so a throwing unregister still lets a later start register
        // anew.
        callback = null
        try {
            context.getSystemService(ConnectivityManager::class.java)
                ?.unregisterNetworkCallback(current)
        } catch (@Suppress("TooGenericExceptionCaught") _: RuntimeException) {
        }
    }
}
