package yl.zjw6.myapplication

import androidx.compose.runtime.MutableState

import org.json.JSONObject

import yl.zjw6.myapplication.api.ApiClient

/**
 * Reads picked and qrState at call time and passes both to ApiClient.qrPoll, returning its JSON
 * object.
 */
internal suspend fun qrPollRequest(picked: MutableState<String>, qrState: MutableState<String>): JSONObject {
    return ApiClient.qrPoll(picked.value, qrState.value)
}
