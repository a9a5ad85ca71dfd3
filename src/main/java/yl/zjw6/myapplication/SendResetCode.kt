/*
 * Requests a reset code for the trimmed email on an IO thread; success clears the error, toasts
 * the reply and sets the cooldown to 60, failure sets the error, and the sending flag is always
 * cleared.
 */
package yl.zjw6.myapplication

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import yl.zjw6.myapplication.api.ApiClient

internal suspend fun sendResetCode(
    context: Context,
    email: MutableState<String>,
    error: MutableState<String>,
    cooldown: MutableIntState,
    sending: MutableState<Boolean>
) {
    try {
        val result = withContext(Dispatchers.IO) {
            ApiClient.sendVerification(email.value.trim(), "reset")
        }
        error.value = ""
        // Falls back to the fixed text when the reply has no message field.
        toast(context, result.optString("message", "验证码已发送"))
        cooldown.intValue = 60
    } catch (e: Exception) {
        // Connection errors leave the inline error empty
        error.value = if (ApiClient.isConnectionError(e)) "" else ApiClient.userError(e)
    } finally {
        sending.value = false
    }
}
