/*
 * Suspending wrapper that returns the JSON object from ApiClient.appNotice().
 */
package yl.zjw6.myapplication

import org.json.JSONObject
import yl.zjw6.myapplication.api.ApiClient

internal suspend fun appNoticeRequest(): JSONObject {
    return ApiClient.appNotice()
}
