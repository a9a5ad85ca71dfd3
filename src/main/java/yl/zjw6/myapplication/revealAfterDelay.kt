/*
 * Waits 45 ms per index, with the index capped at 10, then marks the item appeared; index 4 waits
 * 180 ms and index 20 waits 450 ms.
 */
package yl.zjw6.myapplication

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

@Suppress("MagicNumber")
internal suspend fun revealAfterDelay(
    index: Int,
    appeared: MutableState<Boolean>,
) {
    delay(index.coerceAtMost(10) * 45L)
    appeared.value = true
}
