/*
 * Clears the shared dialogOverlayOpen flag when the owning effect is disposed.
 */
package yl.zjw6.myapplication

import androidx.compose.runtime.DisposableEffectResult

class DeleteAccountDialogDisposer : DisposableEffectResult {
    override fun dispose() {
        dialogOverlayOpen.value = false
    }
}
