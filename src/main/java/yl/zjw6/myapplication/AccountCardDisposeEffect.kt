/*
 * Sets the shared dialogOverlayOpen flag back to false when the enclosing effect is disposed.
 */
package yl.zjw6.myapplication

import androidx.compose.runtime.DisposableEffectResult

class AccountCardDisposeEffect : DisposableEffectResult {
    override fun dispose() {
        dialogOverlayOpen.value = false
    }
}
