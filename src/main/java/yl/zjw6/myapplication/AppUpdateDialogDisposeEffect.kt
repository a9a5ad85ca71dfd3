/*
 * Resets dialogOverlayOpen to false once the enclosing disposable effect is disposed.
 */
package yl.zjw6.myapplication

import androidx.compose.runtime.DisposableEffectResult

class AppUpdateDialogDisposeEffect : DisposableEffectResult {
    override fun dispose() {
        dialogOverlayOpen.value = false
    }
}
