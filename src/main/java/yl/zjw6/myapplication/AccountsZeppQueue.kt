/*
 * Suspends on ApiClient.zeppQueue and returns the resulting JSON object as is.
 */
package yl.zjw6.myapplication

import org.json.JSONObject

import yl.zjw6.myapplication.api.ApiClient

internal suspend fun accountsZeppQueue(): JSONObject {
    return ApiClient.zeppQueue()
}
