/*
 * Tears down root network monitoring when its Compose effect leaves: it clears the failure hook on
 * ApiClient first, then unregisters the callback.
 */
package yl.zjw6.myapplication

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import yl.zjw6.myapplication.api.ApiClient

@Suppress("SwallowedException") // unregister 失败可忽略
internal class RootConnectivityDisposable(
    private val scope: DisposableEffectScope,
    private val connectivity: ConnectivityManager,
    private val callback: RootNetworkCallback,
) : DisposableEffectResult {
    override fun dispose() {
        ApiClient.onConnectionFailure = null
        with(scope) {
            // Unregistering a callback that is not registered throws, so any failure here is
            // dropped and disposal still completes.
            runCatching { connectivity.unregisterNetworkCallback(callback) }
        }
    }
}
