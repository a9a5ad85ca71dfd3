/*
 * Tracks a horizontal drag across four equal tab slots and picks a tab on release. Drag start
 * copies the bubble's current center. Each move keeps the center between 0.5 and 3.5 slots and
 * updates a smoothed velocity. Release projects the center 80 ms ahead, sets visualTarget and
 * calls onTab only if the index differs from tab. Cancel restores visualTarget to tab.
 */
package yl.zjw6.myapplication

import android.os.SystemClock
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class LiquidGlassDragHandler(
    private val swiping: MutableState<Boolean>,
    private val bubbleCenter: State<Float>,
    private val dragCenterPx: MutableFloatState,
    private val dragVelocity: MutableFloatState,
    private val lastDragMs: MutableState<Long>,
    private val slotPx: Float,
    private val tab: Int,
    private val onTab: (Int) -> Unit,
    private val visualTarget: MutableIntState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Example with slotPx 100: a center of 140 moving at 1000 px/s leads to 220, which gives
        // index 2.
        detectHorizontalDragGestures(
            onDragStart = {
                swiping.value = true
                dragCenterPx.floatValue = bubbleCenter.value
                dragVelocity.floatValue = 0f
                lastDragMs.value = SystemClock.uptimeMillis()
            },
            onDragEnd = {
                // Project the release point by the drag velocity to pick the target tab
                val leadCenter = dragCenterPx.floatValue + dragVelocity.floatValue * 0.080f
                val clampedLeadCenter = leadCenter.coerceIn(slotPx * 0.5f, slotPx * 3.5f)
                val targetIndex = (clampedLeadCenter / slotPx).toInt().coerceIn(0, 3)
                visualTarget.intValue = targetIndex
                swiping.value = false
                if (targetIndex != tab) onTab(targetIndex)
            },
            onDragCancel = { swiping.value = false; visualTarget.intValue = tab }
        ) { _, dragAmount ->
            dragCenterPx.floatValue =
                (dragCenterPx.floatValue + dragAmount).coerceIn(slotPx * 0.5f, slotPx * 3.5f)
            val now = SystemClock.uptimeMillis()
            // At least 1 ms, so two events in the same millisecond cannot divide by zero.
            val dt = (now - lastDragMs.value).coerceAtLeast(1L)
            // Exponential smoothing keeps 55% of the previous velocity and adds 45% of this
            // event's px/s rate.
            dragVelocity.floatValue =
                dragVelocity.floatValue * 0.550f + ((dragAmount * 1000f / dt) * 0.450f)
            lastDragMs.value = now
        }
    }
}
