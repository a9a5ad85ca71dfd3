/*
 * Passes local and code unchanged to ApiClient.appUpdate and returns its JSON object.
 */
package yl.zjw6.myapplication

import org.json.JSONObject
import yl.zjw6.myapplication.api.ApiClient

internal suspend fun appUpdateRequest(local: String, code: Long): JSONObject {
    return ApiClient.appUpdate(local, code)
}
