/*
 * Fetches the server's update reply for the local version name and code.
 */
package yl.zjw6.myapplication

import org.json.JSONObject
import yl.zjw6.myapplication.api.ApiClient

private suspend fun checkAppUpdate(localVersion: String, localCode: Long): JSONObject =
    ApiClient.appUpdate(localVersion, localCode)
