/*
 * Returns ApiClient.dashboard() unchanged from a suspending call.
 */
package yl.zjw6.myapplication

import org.json.JSONObject
import yl.zjw6.myapplication.api.ApiClient

internal suspend fun mainWebDashboardRequest(): JSONObject {
    return ApiClient.dashboard()
}
