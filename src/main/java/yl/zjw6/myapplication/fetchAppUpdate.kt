/*
 * Fetches update JSON by passing both the version string and the code to ApiClient.appUpdate.
 */
package yl.zjw6.myapplication

import org.json.JSONObject
import yl.zjw6.myapplication.api.ApiClient

private suspend fun fetchAppUpdate(
    cur: String,
    code: Long,
): JSONObject = ApiClient.appUpdate(cur, code)
