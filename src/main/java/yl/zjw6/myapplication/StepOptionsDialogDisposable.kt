/*
 * Resets the shared dialog overlay flag to false when the step options dialog's effect is
 * disposed.
 */
package yl.zjw6.myapplication

import androidx.compose.runtime.DisposableEffectResult

private class StepOptionsDialogDisposable : DisposableEffectResult {
    override fun dispose() {
        dialogOverlayOpen.value = false
    }
}
