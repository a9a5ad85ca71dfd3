/*
 * load first initializes ApiClient's cache and then copies six values from the private "session"
 * preferences into ApiClient's shared fields. save writes the same six back in one edit under the
 * same keys, so whatever save stores, the next load restores.
 */
package yl.zjw6.myapplication.data

import android.content.Context
import yl.zjw6.myapplication.api.ApiClient

/** Keeps ApiClient's session in SharedPreferences across starts. */
object SessionStore {
    private fun prefs(context: Context) = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun load(context: Context) {
        ApiClient.initializeCache(context)
        val p = prefs(context)
        // A missing key gives an empty string, and orEmpty also turns a null into one. Role falls
        // back to "user" and userId to 0, so a file that was never saved restores an empty
        // session.
        ApiClient.token = p.getString("token", "").orEmpty()
        ApiClient.csrf = p.getString("csrf", "").orEmpty()
        ApiClient.username = p.getString("username", "").orEmpty()
        ApiClient.email = p.getString("email", "").orEmpty()
        ApiClient.role = p.getString("role", "user").orEmpty()
        ApiClient.userId = p.getLong("userId", 0L)
    }

    fun save(context: Context) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load later in the same process already sees these values.
        prefs(context).edit()
            .putString("token", ApiClient.token)
            .putString("csrf", ApiClient.csrf)
            .putString("username", ApiClient.username)
            .putString("email", ApiClient.email)
            .putString("role", ApiClient.role)
            .putLong("userId", ApiClient.userId)
            .apply()
    }
}
