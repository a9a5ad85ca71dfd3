/*
 * Passes the code state's value, trimmed of surrounding whitespace, to ApiClient.deleteUser and
 * returns its JSON result.
 */
package yl.zjw6.myapplication

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import yl.zjw6.myapplication.api.ApiClient

internal suspend fun deleteAccountRequest(code: MutableState<String>): JSONObject {
    return ApiClient.deleteUser(code.value.trim())
}
