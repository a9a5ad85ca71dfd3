/*
 * Wraps the service's JSON HTTP API in one singleton that holds the login session and a disk cache
 * for reads. Every public call goes through request, which opens an HttpURLConnection on baseUrl,
 * adds the bearer token (plus a CSRF header on authenticated writes), and parses the reply into a
 * JSONObject. Successful GETs on a fixed set of paths are saved to a per-user cache file, and that
 * file is returned instead when an IOException occurs. login and register store the session
 * through applyAuth, while a 401, deleteUser and logout clear it. initializeCache must run first,
 * or neither the cache nor the offline check has any effect.
 */
package yl.zjw6.myapplication.api

import android.content.Context
import android.net.ConnectivityManager
import java.io.File
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object ApiClient {
    const val BASE_URL = "https://service.example"

    @Volatile var baseUrl = BASE_URL
        private set
    @Volatile var token = ""
    @Volatile var csrf = ""
    @Volatile var username = ""
    @Volatile var email = ""
    @Volatile var role = "user"
    @Volatile var userId = 0L

    @Volatile private var appContext: Context? = null
    @Volatile private var cacheDir: File? = null
    private val cacheLock = Any()

    /**
     * Until this runs, cacheDir is null so nothing is cached, and appContext is null so
     * deviceOffline reports online; noBackupFilesDir keeps the cache out of device backups.
     */
    fun initializeCache(context: Context) {
        appContext = context.applicationContext
        cacheDir = File(context.noBackupFilesDir, "api-cache").apply { mkdirs() }
    }

    /**
     * Returns false (treated as online) when there is no context or ConnectivityManager, true when
     * there is no active network or no capabilities, and otherwise true only if the network lacks
     * internet capability.
     */
    private fun deviceOffline(): Boolean {
        val manager = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return false
        val activeNetwork = manager.activeNetwork ?: return true
        val capabilities = manager.getNetworkCapabilities(activeNetwork) ?: return true
        return !capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Only the listed paths are cacheable. The key hashes user id, token, path and query, so
     * another user or a new token gets a different file: userId 7, token "t", path /api/v1/runs,
     * query "?limit=50" hashes "7:t:/api/v1/runs:?limit=50" into 64 hex characters plus ".json".
     */
    private fun cacheFile(path: String, query: String, authenticated: Boolean): File? {
        if (path !in setOf("/api/v1/dashboard", "/api/v1/accounts", "/api/v1/runs", "/api/v1/platforms", "/api/v1/zepp/queue", "/api/v1/app/notice")) return null
        if (authenticated && (token.isBlank() || userId == 0L)) return null
        val owner = if (authenticated) "$userId:$token" else "public"
        val digest = MessageDigest.getInstance("SHA-256").digest("$owner:$path:$query".toByteArray())
            .joinToString("") { "%02x".format(it) }
        return cacheDir?.let { File(it, "$digest.json") }
    }

    /**
     * Works on a copy so removing "user" from the dashboard entry leaves the caller's object
     * intact. Writing a .tmp file and renaming it keeps readers from seeing half-written JSON;
     * runCatching keeps cache errors from failing the request.
     */
    private fun saveCache(file: File?, path: String, response: JSONObject) {
        if (file == null) return
        val safe = JSONObject(response.toString())
        if (path == "/api/v1/dashboard") safe.remove("user")
        synchronized(cacheLock) {
            val temp = File(file.parentFile, "${file.name}.tmp")
            runCatching {
                temp.writeText(safe.toString(), Charsets.UTF_8)
                if (!temp.renameTo(file)) file.writeText(safe.toString(), Charsets.UTF_8).also { temp.delete() }
            }
        }
    }

    /**
     * Yields null for a null, missing or unparsable file; shares cacheLock with saveCache so it
     * never reads mid-write.
     */
    private fun cached(file: File?): JSONObject? = synchronized(cacheLock) {
        if (file == null || !file.isFile) return null
        runCatching { JSONObject(file.readText(Charsets.UTF_8)) }.getOrNull()
    }

    /**
     * Walks the cause chain and is true if any link is an IOException; a null argument gives an
     * empty sequence and so false.
     */
    fun isConnectionError(throwable: Throwable?) = generateSequence(throwable) { it.cause }
        .any { it is IOException }

    /**
     * Called on every IOException inside request, before any cache fallback, on the thread that
     * made the call.
     */
    @Volatile var onConnectionFailure: (() -> Unit)? = null

    fun hasSession() = token.isNotBlank()

    fun clearSession() {
        baseUrl = BASE_URL
        token = ""
        csrf = ""
        username = ""
        email = ""
        userId = 0L
        role = "user"
    }

    @Deprecated("仅支持 https://service.example", ReplaceWith("applyProductionBase()"))
    fun applyBaseUrl(raw: String) {
        baseUrl = BASE_URL
    }

    fun applyProductionBase() {
        baseUrl = BASE_URL
    }

    /**
     * cacheFile is computed outside the try so the catch block can use it; the offline check
     * throws IOException to reach that same fallback path.
     */
    private fun request(method: String, path: String, body: JSONObject? = null, auth: Boolean = false, query: String = ""): JSONObject {
        val cacheFile = if (method == "GET") cacheFile(path, query, auth) else null
        return try {
            if (deviceOffline()) throw IOException("No active network")
            val connection = URL("$baseUrl$path$query").openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = 20_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "MoyunAndroid-Native/2")
            if (auth && token.isNotBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $token")
                if (method != "GET" && csrf.isNotBlank()) connection.setRequestProperty("X-CSRF-Token", csrf)
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            }
            // Reading responseCode sends the request; for non-2xx codes errorStream may be null,
            // which leaves text empty.
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            connection.disconnect()
            // A blank body becomes an empty object; an unparsable one becomes an object with an
            // "error" entry, so its message surfaces in the throws below.
            val data = runCatching { if (text.isBlank()) JSONObject() else JSONObject(text) }.getOrDefault(JSONObject().put("error", "服务返回格式异常"))
            // A 401 clears the whole session before throwing, so hasSession turns false for every
            // later caller.
            if (code == 401) {
                clearSession()
                throw ApiException(code, data.optString("error", "登录已过期，请重新登录"))
            }
            // ApiException is not an IOException, so HTTP errors skip the cache fallback: a 500
            // with body {"error":"x"} throws ApiException(500, "x").
            if (code !in 200..299) throw ApiException(code, data.optString("error", "请求失败（$code）"))
            if (method == "GET") saveCache(cacheFile, path, data)
            data
        } catch (error: IOException) {
            onConnectionFailure?.invoke()
            if (method == "GET") cached(cacheFile)?.let { return it }
            throw error
        }
    }

    // ===== Auth =====
    fun health() = request("GET", "/api/v1/health")
    /**
     * applyAuth runs only after a 2xx reply, since request throws otherwise.
     */
    fun login(login: String, password: String): JSONObject {
        val res = request("POST", "/api/v1/login", JSONObject().put("login", login).put("password", password))
        applyAuth(res)
        return res
    }
    fun register(username: String, email: String, password: String, code: String): JSONObject {
        val res = request("POST", "/api/v1/register",
            JSONObject().put("username", username).put("email", email).put("password", password).put("code", code))
        applyAuth(res)
        return res
    }
    /**
     * Only the "delete" purpose is sent authenticated.
     */
    fun sendVerification(email: String, purpose: String) = request("POST", "/api/v1/verification/send",
        JSONObject().put("email", email).put("purpose", purpose), purpose == "delete")
    fun resetPassword(email: String, code: String, newPassword: String) = request("POST", "/api/v1/password/reset",
        JSONObject().put("email", email).put("code", code).put("new_password", newPassword))
    /**
     * If the request throws, the session is kept.
     */
    fun deleteUser(code: String): JSONObject {
        val result = request("POST", "/api/v1/me/delete", JSONObject().put("code", code), true)
        clearSession()
        return result
    }
    /**
     * Any failure of the server-side logout is ignored; the local session is always cleared.
     */
    fun logout() {
        try {
            if (hasSession()) request("POST", "/api/v1/logout", JSONObject(), true)
        } catch (e: Exception) {
        }
        clearSession()
    }
    /**
     * token is overwritten, becoming empty if missing, while each user field keeps its current
     * value when absent from the reply's user object.
     */
    private fun applyAuth(res: JSONObject) {
        token = res.optString("token", "")
        val user = res.optJSONObject("user") ?: JSONObject()
        username = user.optString("username", username)
        email = user.optString("email", email)
        csrf = user.optString("csrf", csrf)
        role = user.optString("role", role)
        userId = user.optLong("id", userId)
    }

    // ===== Data =====
    fun me() = request("GET", "/api/v1/me", auth = true)
    fun dashboard() = request("GET", "/api/v1/dashboard", auth = true)
    /**
     * Returns an empty array when the key is absent.
     */
    fun platforms() = request("GET", "/api/v1/platforms").optJSONArray("platforms") ?: JSONArray()
    fun accounts() = request("GET", "/api/v1/accounts", auth = true).optJSONArray("accounts") ?: JSONArray()
    /**
     * limit is part of the query and so of the cache key, meaning each limit value is cached
     * separately.
     */
    fun runs(limit: Int = 50) =
        request("GET", "/api/v1/runs", auth = true, query = "?limit=$limit").optJSONArray("runs") ?: JSONArray()

    fun runAccount(id: Long) = request("POST", "/api/v1/accounts/$id/run", JSONObject(), auth = true)
    fun deleteAccount(id: Long) = request("DELETE", "/api/v1/accounts/$id", auth = true)
    fun createAccount(body: JSONObject) = request("POST", "/api/v1/accounts", body, auth = true)
    /**
     * "enabled" is left out of the body when null.
     */
    fun saveSchedule(id: Long, scheduleTime: String, weekdays: List<String>, enabled: Boolean? = null): JSONObject {
        val body = JSONObject().put("schedule_time", scheduleTime).put("weekdays", JSONArray(weekdays))
        if (enabled != null) body.put("enabled", enabled)
        return request("POST", "/api/v1/accounts/$id/schedule", body, true)
    }
    fun clearRuns() = request("DELETE", "/api/v1/runs", auth = true)
    fun zeppQueue() = request("GET", "/api/v1/zepp/queue", auth = true)
    fun useZeppBoost(runId: Long) = request("POST", "/api/v1/zepp/queue/$runId/boost", JSONObject(), true)
    fun postOptions(id: Long, body: JSONObject) = request("POST", "/api/v1/accounts/$id/options", body, true)
    fun renameAccount(id: Long, displayName: String) =
        request("POST", "/api/v1/accounts/$id/rename", JSONObject().put("display_name", displayName), true)
    fun rebindCredentials(id: Long, body: JSONObject) =
        request("POST", "/api/v1/accounts/$id/credentials", body, true)
    fun getAccount(id: Long): JSONObject = request("GET", "/api/v1/accounts/$id", auth = true)
    fun changePassword(oldPass: String, newPass: String) =
        request("POST", "/api/v1/me/password", JSONObject().put("old_password", oldPass).put("new_password", newPass), true)
    fun dailyRun() = request("POST", "/api/v1/runs/daily", JSONObject().put("notify", false), true)
    /**
     * Not in the cacheable path list, so there is no offline fallback.
     */
    fun appUpdate(clientVersion: String, clientCode: Long = 0L) =
        request("GET", "/api/v1/app/update", query = "?client_version=$clientVersion&client_code=$clientCode")
    fun appNotice() = request("GET", "/api/v1/app/notice")
    // Platform login and QR flows
    fun baiduLogin(body: JSONObject) = request("POST", "/api/v1/baidu/login", body, true)
    fun acfunLogin(body: JSONObject) = request("POST", "/api/v1/acfun/login", body, true)
    fun qrStart(platform: String, body: JSONObject) = request("POST", "/api/v1/qr/$platform/start", body, true)
    fun qrPoll(platform: String, state: String) =
        request("POST", "/api/v1/qr/$platform/poll", JSONObject().put("state", state), true)

    /**
     * code holds the HTTP status that triggered the failure.
     */
    class ApiException(val code: Int, message: String) : Exception(message)

    /**
     * Connection errors map to one fixed message; otherwise full URLs, API paths, api.* host names
     * and ip:port pairs in the message are replaced with a placeholder word, with full URLs
     * handled first so the path pattern never matches inside them.
     */
    fun userError(t: Throwable?): String {
        if (isConnectionError(t)) return "无法连接服务器"
        val msg = t?.message ?: "操作失败，请稍后重试"
        return msg
            .replace(Regex("https?://\\S+"), "服务")
            .replace(Regex("/api/v1/\\S+"), "服务")
            .replace(Regex("api\\.[a-z0-9.-]+", RegexOption.IGNORE_CASE), "服务")
            .replace(Regex("\\d+\\.\\d+\\.\\d+\\.\\d+:\\d+"), "服务")
    }
}
