/*
 * Sends a registration verification code on the IO dispatcher and reflects the result in Compose
 * state: success clears the error and shows a confirmation toast.
 */
package yl.zjw6.myapplication

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import yl.zjw6.myapplication.api.ApiClient

private suspend fun sendRegisterCode(
    context: Context,
    email: MutableState<String>,
    err: MutableState<String>,
    sendingCode: MutableState<Boolean>
) {
    try {
        withContext(Dispatchers.IO) {
            sendRegisterVerification(email)
        }
        err.value = ""
        toast(context, "验证码已发送，请查收邮箱")
    } catch (e: Exception) {
        // An empty message on connection failure matches how sendDeleteCode handles errors.
        err.value = if (ApiClient.isConnectionError(e)) "" else ApiClient.userError(e)
    } finally {
        // Resets the sending flag on both paths.
        sendingCode.value = false
    }
}
