/*
 * Sends a "register" verification code to the trimmed email held in Compose state and returns the
 * reply.
 */
package yl.zjw6.myapplication

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import yl.zjw6.myapplication.api.ApiClient

internal suspend fun sendRegisterVerification(email: MutableState<String>): JSONObject {
    return ApiClient.sendVerification(email.value.trim(), "register")
}
