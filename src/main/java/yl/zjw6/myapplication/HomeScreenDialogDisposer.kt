/*
 * Resets the shared dialogOverlayOpen flag to false on effect disposal.
 */
package yl.zjw6.myapplication

import androidx.compose.runtime.DisposableEffectResult

class HomeScreenDialogDisposer : DisposableEffectResult {
    override fun dispose() {
        dialogOverlayOpen.value = false
    }
}
