/*
 * Suspends on ApiClient.platforms and returns the resulting JSON array as is.
 */
package yl.zjw6.myapplication

import org.json.JSONArray

import yl.zjw6.myapplication.api.ApiClient

internal suspend fun platformsList(): JSONArray {
    return ApiClient.platforms()
}
