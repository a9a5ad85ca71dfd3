/*
 * Asks ApiClient on the IO dispatcher to send a "register" code to the trimmed email, then updates
 * the caller's Compose state on the main side. On success the error is cleared, the reply's
 * message is shown and the cooldown starts; on failure only the error changes; in both cases the
 * sending flag is reset.
 */
package yl.zjw6.myapplication

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import yl.zjw6.myapplication.api.ApiClient

internal suspend fun sendAuthVerificationCode(
    context: Context,
    email: MutableState<String>,
    err: MutableState<String>,
    codeCooldown: MutableIntState,
    sendingCode: MutableState<Boolean>
) {
    try {
        val result = withContext(Dispatchers.IO) {
            // The purpose is fixed to "register" whichever screen calls this.
            ApiClient.sendVerification(email.value.trim(), "register")
        }
        err.value = ""
        // The service's message is shown when the reply has one, otherwise the fixed fallback
        // text.
        toast(context, result.optString("message", "验证码已发送"))
        // The 60 cooldown starts only after the request returns without throwing.
        codeCooldown.intValue = 60
    } catch (e: Exception) {
        // Connection failures leave the error text empty, so only other failures show a user
        // message.
        err.value = if (ApiClient.isConnectionError(e)) "" else ApiClient.userError(e)
    } finally {
        // Runs on success and failure, so the sending flag never stays stuck.
        sendingCode.value = false
    }
}
