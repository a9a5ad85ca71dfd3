/*
 * Clears the shared dialogOverlayOpen flag when the owning effect is disposed.
 */
package yl.zjw6.myapplication

import androidx.compose.runtime.DisposableEffectResult

class BiliOptionsDisposeEffect : DisposableEffectResult {
    override fun dispose() {
        dialogOverlayOpen.value = false
    }
}
