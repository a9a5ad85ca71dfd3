/*
 * Clears the shared dialog-overlay flag when its Compose effect is disposed.
 */
package yl.zjw6.myapplication

import androidx.compose.runtime.DisposableEffectResult

class DialogOverlayDisposer : DisposableEffectResult {
    override fun dispose() {
        dialogOverlayOpen.value = false
    }
}
