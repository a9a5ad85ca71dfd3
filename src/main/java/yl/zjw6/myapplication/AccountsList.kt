/*
 * Suspends while ApiClient fetches the accounts and returns its JSON array unchanged.
 */
package yl.zjw6.myapplication

import org.json.JSONArray

import yl.zjw6.myapplication.api.ApiClient

internal suspend fun accountsList(): JSONArray {
    return ApiClient.accounts()
}
