/*
 * Sends the reset request on an IO thread, then toasts and dismisses on success, sets the inline
 * error on failure, and always clears the busy flag.
 */
package yl.zjw6.myapplication

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import yl.zjw6.myapplication.api.ApiClient

internal suspend fun resetPasswordAndClose(
    context: Context,
    onDismiss: () -> Unit,
    email: MutableState<String>,
    code: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        withContext(Dispatchers.IO) {
            // Email and code are trimmed, but the password is sent exactly as typed.
            ApiClient.resetPassword(
                email.value.trim(),
                code.value.trim(),
                password.value
            )
        }
        toast(context, "密码已重置，请重新登录")
        // Only reached when the request did not throw.
        onDismiss()
    } catch (e: Exception) {
        // Connection errors leave the inline error empty
        error.value = if (ApiClient.isConnectionError(e)) "" else ApiClient.userError(e)
    } finally {
        busy.value = false
    }
}
