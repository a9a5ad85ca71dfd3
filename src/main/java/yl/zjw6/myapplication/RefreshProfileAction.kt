/*
 * Binds the profile refresh call and its captured states, scope and context into a no-argument
 * callable that can be passed where a () -> Unit is expected.
 */
package yl.zjw6.myapplication

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RefreshProfileAction(
    private val refreshing: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val nodeOnline: MutableState<Boolean>,
    private val nodeDetail: MutableState<String>,
    private val context: Context,
    private val email: MutableState<String>
) : () -> Unit {
    /**
     * Each call forwards the same captured objects, so results land in the holders given at
     * construction.
     */
    override fun invoke() {
        refreshProfile(refreshing, scope, nodeOnline, nodeDetail, context, email)
    }
}
