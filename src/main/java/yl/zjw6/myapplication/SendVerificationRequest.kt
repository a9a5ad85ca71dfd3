package yl.zjw6.myapplication

import androidx.compose.runtime.MutableState

import org.json.JSONObject

import yl.zjw6.myapplication.api.ApiClient

internal suspend fun sendVerificationRequest(email: MutableState<String>): JSONObject {
    // Always sends the trimmed email together with the fixed purpose string "register", no matter
    // what the caller intends.
    return ApiClient.sendVerification(email.value.trim(), "register")
}
