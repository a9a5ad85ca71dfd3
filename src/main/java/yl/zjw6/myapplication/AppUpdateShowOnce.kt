/*
 * Sets the caller's shown flag to true and does nothing else.
 */
package yl.zjw6.myapplication

import androidx.compose.runtime.MutableState

internal suspend fun appUpdateShowOnce(shown: MutableState<Boolean>) {
    shown.value = true
}
