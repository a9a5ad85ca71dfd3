/*
 * On disposal, resets dialogOverlayOpen to false, just like the other dispose effects.
 */
package yl.zjw6.myapplication

import androidx.compose.runtime.DisposableEffectResult

class AccountsScreenDisposeEffect : DisposableEffectResult {
    override fun dispose() {
        dialogOverlayOpen.value = false
    }
}
