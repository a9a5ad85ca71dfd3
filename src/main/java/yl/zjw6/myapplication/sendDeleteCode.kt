/*
 * Requests an account-deletion verification code on the IO dispatcher and reports the outcome
 * through the caller's Compose state: success clears the error, shows a toast and sets the
 * cooldown.
 */
package yl.zjw6.myapplication

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import yl.zjw6.myapplication.api.ApiClient

internal suspend fun sendDeleteCode(
    context: Context,
    email: String,
    error: MutableState<String>,
    cooldown: MutableIntState,
    sending: MutableState<Boolean>
) {
    try {
        val result = withContext(Dispatchers.IO) { sendDeleteVerification(email) }
        error.value = ""
        // The toast falls back to a fixed message when the reply has no "message" field.
        toast(context, result.optString("message", "验证码已发送"))
        cooldown.intValue = 60
    } catch (e: Exception) {
        // Connection failures leave the error text empty, and other failures show ApiClient's
        // user-facing message.
        error.value = if (ApiClient.isConnectionError(e)) "" else ApiClient.userError(e)
    } finally {
        // Resets the sending flag whether the request succeeded or threw.
        sending.value = false
    }
}
