/*
 * Suspending wrapper that returns the JSON object from ApiClient.dashboard().
 */
package yl.zjw6.myapplication

import org.json.JSONObject
import yl.zjw6.myapplication.api.ApiClient

internal suspend fun dashboardRequest(): JSONObject {
    return ApiClient.dashboard()
}
