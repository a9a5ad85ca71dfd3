/*
 * Suspending wrapper that returns the JSON array from ApiClient.platforms().
 */
package yl.zjw6.myapplication

import org.json.JSONArray
import yl.zjw6.myapplication.api.ApiClient

internal suspend fun platformsRequest(): JSONArray {
    return ApiClient.platforms()
}
