/*
 * Points ApiClient at its production base, then sends either a registration or a login request,
 * chosen by isRegister, and returns the server's JSON reply.
 */
package yl.zjw6.myapplication

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import yl.zjw6.myapplication.api.ApiClient

private suspend fun authWebSubmit(
    isRegister: MutableState<Boolean>,
    user: MutableState<String>,
    email: MutableState<String>,
    pass: MutableState<String>,
    emailCode: MutableState<String>
): JSONObject {
    ApiClient.applyProductionBase()
    return if (isRegister.value) {
        // Every field is trimmed except the password, which is sent exactly as typed.
        ApiClient.register(user.value.trim(), email.value.trim(), pass.value, emailCode.value.trim())
    } else {
        ApiClient.login(user.value.trim(), pass.value)
    }
}
