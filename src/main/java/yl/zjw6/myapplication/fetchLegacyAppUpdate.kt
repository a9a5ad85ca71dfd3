/*
 * Fetches update JSON using only the version string held in the given state, read when the call
 * starts.
 */
package yl.zjw6.myapplication

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import yl.zjw6.myapplication.api.ApiClient

private suspend fun fetchLegacyAppUpdate(localVer: MutableState<String>): JSONObject =
    ApiClient.appUpdate(localVer.value)
