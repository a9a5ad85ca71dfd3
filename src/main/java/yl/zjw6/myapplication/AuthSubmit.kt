/*
 * Sends either a register or a login request, chosen by isRegister, and returns the server's JSON
 * reply.
 */
package yl.zjw6.myapplication

import androidx.compose.runtime.MutableState

import org.json.JSONObject

import yl.zjw6.myapplication.api.ApiClient

internal suspend fun authSubmit(isRegister: MutableState<Boolean>, user: MutableState<String>, email: MutableState<String>, pass: MutableState<String>, emailCode: MutableState<String>): JSONObject {
    // Runs first on both paths, before either request is built.
    ApiClient.applyProductionBase()
    return if (isRegister.value) {
        // The username, email and code are trimmed, but the password is sent exactly as typed, so
        // leading or trailing spaces in it still count.
        ApiClient.register(
            user.value.trim(),
            email.value.trim(),
            pass.value,
            emailCode.value.trim(),
        )
    } else {
        ApiClient.login(user.value.trim(), pass.value)
    }
}
