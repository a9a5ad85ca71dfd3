/*
 * Asks ApiClient to send an email verification code tagged "delete".
 */
package yl.zjw6.myapplication

import org.json.JSONObject
import yl.zjw6.myapplication.api.ApiClient

internal suspend fun sendDeleteVerification(email: String): JSONObject {
    return ApiClient.sendVerification(email, "delete")
}
