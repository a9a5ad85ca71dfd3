/*
 * Watches network capability changes and, once a network is validated after a recorded failure,
 * clears the failure and warning flags and bumps a reconnect counter, with all Compose state
 * written on the given handler's thread.
 */
package yl.zjw6.myapplication

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class RootNetworkCallback(
    private val handler: Handler,
    private val connectionFailed: MutableState<Boolean>,
    private val connectionWarning: MutableState<Boolean>,
    private val reconnectTick: MutableIntState,
) : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(
        network: Network,
        capabilities: NetworkCapabilities,
    ) {
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            // Capability callbacks arrive off the handler's thread, so the state writes are posted
            // to it.
            handler.post {
                // Acts only after a failure, so repeated validated callbacks while healthy change
                // nothing; one recovery turns tick 3 into 4.
                if (connectionFailed.value) {
                    connectionFailed.value = false
                    connectionWarning.value = false
                    reconnectTick.intValue = reconnectTick.intValue + 1
                }
            }
        }
    }
}
