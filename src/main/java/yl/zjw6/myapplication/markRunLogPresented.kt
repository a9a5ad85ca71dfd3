/*
 * Sets the given run log presented flag to true; the body never suspends.
 */
package yl.zjw6.myapplication

import androidx.compose.runtime.MutableState

private suspend fun markRunLogPresented(presented: MutableState<Boolean>) {
    presented.value = true
}
