/*
 * A StateFlow saying whether the phone has a default network. It is seeded from activeNetwork when
 * the object is built and then updated by a default-network callback registered in init.
 */
package com.ixvono.device.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether the phone has a default network, kept up to date by ConnectivityManager callbacks. */
class NetworkMonitor(context: Context) {
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val online = MutableStateFlow(cm.activeNetwork != null)

    init {
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { online.value = true }
            // On loss it checks activeNetwork again instead of writing false, because another
            // network may already have become the default.
            override fun onLost(network: Network) { online.value = cm.activeNetwork != null }
        })
    }

    /**
     * A read-only view, so only the callbacks can change the value.
     */
    fun isOnline(): StateFlow<Boolean> = online.asStateFlow()
}
