// Stand-in for the app's backend (https://service.example and node.example): an in-memory HTTPS
// server on 127.0.0.1:443 implementing every endpoint ApiClient calls. The build makes its key
// (system properties standin.keystore, standin.password) and the hosts file that points the
// names at this machine. Mail is not sent: codes go to the outbox and are printed.
package example.service

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.time.LocalDateTime
import java.util.Collections
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object ServiceStandIn {
    private class User(val id: Long, val username: String, val email: String, var password: String) {
        val csrf = UUID.randomUUID().toString()
        fun json(): JSONObject = JSONObject().put("id", id).put("username", username).put("email", email)
            .put("role", "user").put("csrf", csrf)
    }

    private class Fail(val code: Int, message: String) : Exception(message)

    /** The last code mailed for each "purpose:email". */
    val outbox: MutableMap<String, String> = Collections.synchronizedMap(mutableMapOf())
    /** The newest app version on offer; app/update offers it to a client with a lower code. */
    var latestVersion = "1.0.1"
    var latestCode = 1L
    /** What app/notice serves ({title, content}); empty by default. */
    var notice = JSONObject()
    val apk = ByteArray(200_000) { (it % 251).toByte() }

    private val platforms = linkedMapOf("zepp" to "Zepp Life", "bilibili" to "哔哩哔哩", "baidu" to "百度", "acfun" to "AcFun")
    private val users = mutableListOf<User>()
    private val sessions = mutableMapOf<String, User>()
    private val accounts = mutableListOf<JSONObject>()
    private val runs = mutableListOf<JSONObject>()
    private val zeppQueue = mutableListOf<JSONObject>()
    private val boostsLeft = mutableMapOf<Long, Int>()
    private val qrStates = mutableMapOf<String, JSONObject>()
    private var nextId = 1L
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val password = System.getProperty("standin.password").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("standin.keystore")).use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
            createContext("/") { serve(it) }
            start()
        }
    }

    private fun serve(exchange: HttpExchange) {
        val query = exchange.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        var code = 200
        val reply = try {
            synchronized(this) { route(exchange.requestMethod, exchange.requestURI.path.removePrefix("/api/v1/"), query, JSONObject(body), token) }
        } catch (e: Fail) {
            code = e.code
            JSONObject().put("error", e.message)
        }
        val bytes = reply as? ByteArray ?: reply.toString().toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun message(text: String) = JSONObject().put("message", text)

    private fun route(method: String, path: String, query: Map<String, String>, body: JSONObject, token: String?): Any {
        val user by lazy { sessions[token] ?: throw Fail(401, "登录已过期，请重新登录") }
        val mine = { item: JSONObject -> item.getLong("user_id") == user.id }
        val id = Regex("/(\\d+)").find(path)?.groupValues?.get(1)?.toLong()
        val account by lazy { accounts.firstOrNull { it.getLong("id") == id && mine(it) } ?: throw Fail(404, "账号不存在") }
        return when ("$method ${path.replace(Regex("/\\d+"), "/#")}") {
            "GET health" -> JSONObject().put("ok", true)
            "POST verification/send" -> sendCode(body.optString("email").trim(), body.optString("purpose"), token)
            "POST register" -> {
                val username = body.optString("username")
                val email = body.optString("email")
                if (username.isBlank() || users.any { it.username == username || it.email == email }) throw Fail(400, "用户名或邮箱已被使用")
                val password = newPassword(body)
                checkCode("register", email, body)
                signIn(User(nextId++, username, email, password).also { users.add(it) })
            }
            "POST login" -> signIn(
                users.firstOrNull { it.password == body.optString("password") && body.optString("login") in listOf(it.username, it.email) }
                    ?: throw Fail(400, "用户名或密码错误")
            )
            "POST password/reset" -> {
                val email = body.optString("email")
                checkCode("reset", email, body)
                val found = users.first { it.email == email }
                found.password = newPassword(body)
                sessions.values.removeAll { it == found }
                message("密码已重置")
            }
            "POST me/delete" -> {
                checkCode("delete", user.email, body)
                users.remove(user)
                sessions.values.removeAll { it == user }
                listOf(accounts, runs, zeppQueue).forEach { it.removeAll(mine) }
                message("账号已注销")
            }
            "POST logout" -> message("已退出").also { sessions.remove(token) }
            "GET me" -> JSONObject().put("user", user.json())
            "POST me/password" -> {
                if (body.optString("old_password") != user.password) throw Fail(400, "原密码错误")
                user.password = newPassword(body)
                message("密码已修改")
            }
            "GET dashboard" -> {
                val done = runs.filter(mine).map { it.getString("status") }
                val stats = JSONObject().put("accounts", accounts.count(mine)).put("runs", done.size)
                    .put("success", done.count { it == "success" }).put("failed", done.count { it == "failed" })
                JSONObject().put("user", user.json()).put("stats", stats).put("accounts", JSONArray(accounts.filter(mine)))
                    .put("recent", JSONArray(runs.filter(mine).take(5)))
            }
            "GET platforms" -> JSONObject().put("platforms", JSONArray(platforms.map { (key, name) -> JSONObject().put("key", key).put("name", name) }))
            "GET accounts" -> JSONObject().put("accounts", JSONArray(accounts.filter(mine)))
            "POST accounts" -> addAccount(user, body.optString("platform"), body.optString("display_name"))
            "GET accounts/#" -> account
            "DELETE accounts/#" -> message("账号已删除").also { accounts.remove(account) }
            "POST accounts/#/rename" -> account.put("display_name", body.getString("display_name"))
            "POST accounts/#/credentials" -> account.put("credentials_at", now())
            "POST accounts/#/options" -> account.put("options", body)
            "POST accounts/#/schedule" -> account.put("schedule_time", body.getString("schedule_time"))
                .put("weekdays", body.getJSONArray("weekdays")).put("enabled", body.optBoolean("enabled", account.getBoolean("enabled")))
            "POST accounts/#/run" -> run(account)
            "GET runs" -> JSONObject().put("runs", JSONArray(runs.filter(mine).take(query["limit"]?.toIntOrNull() ?: 50)))
            "DELETE runs" -> message("记录已清空").also { listOf(runs, zeppQueue).forEach { it.removeAll(mine) } }
            "POST runs/daily" -> {
                val count = accounts.filter { mine(it) && it.getBoolean("enabled") }.map { run(it) }.size
                message("已运行 $count 个账号").put("count", count)
            }
            "GET zepp/queue" -> JSONObject().put("boosts_left", boostsLeft[user.id] ?: 3).put("queue", JSONArray(
                zeppQueue.mapIndexedNotNull { index, run ->
                    JSONObject().put("run_id", run.getLong("id")).put("display_name", run.getString("display_name")).put("position", index + 1).takeIf { mine(run) }
                }
            ))
            "POST zepp/queue/#/boost" -> {
                val run = zeppQueue.firstOrNull { it.getLong("id") == id && mine(it) } ?: throw Fail(404, "排队记录不存在")
                val left = (boostsLeft[user.id] ?: 3) - 1
                if (left < 0) throw Fail(400, "加速次数已用完")
                boostsLeft[user.id] = left
                zeppQueue.remove(run)
                zeppQueue.add(0, run)
                message("已加速").put("boosts_left", left)
            }
            "GET app/update" -> JSONObject().put("update", latestCode > (query["client_code"]?.toLongOrNull() ?: 0L))
                .put("version", latestVersion).put("code", latestCode).put("url", "https://service.example/api/v1/app/download")
                .put("notes", "修复问题，提升稳定性")
            "GET app/download" -> apk
            "GET app/notice" -> JSONObject().put("notice", notice)
            "POST baidu/login", "POST acfun/login" -> addAccount(user, path.substringBefore("/"), body.optString("display_name"))
            // The phone that scans the code opens this link.
            "GET qr/scan" -> qrStates[query["state"]]?.put("scanned", true)?.let { message("已扫码") } ?: throw Fail(404, "二维码已失效")
            else -> qr(method, path, body, user)
        }
    }

    private fun qr(method: String, path: String, body: JSONObject, user: User): JSONObject {
        val (platform, step) = Regex("qr/(\\w+)/(start|poll)").matchEntire(path)?.destructured?.takeIf { method == "POST" }
            ?: throw Fail(404, "接口不存在")
        if (step == "start") {
            if (platform !in platforms) throw Fail(400, "不支持的平台")
            val state = UUID.randomUUID().toString().replace("-", "")
            qrStates[state] = JSONObject().put("user_id", user.id).put("platform", platform).put("scanned", false)
            return JSONObject().put("state", state).put("qr_url", "https://service.example/api/v1/qr/scan?state=$state")
        }
        val qr = qrStates[body.optString("state")]?.takeIf { it.getLong("user_id") == user.id } ?: throw Fail(404, "二维码已失效")
        if (!qr.getBoolean("scanned")) return JSONObject().put("status", "waiting")
        // The first confirmed poll adds the account.
        if (!qr.has("account_id")) qr.put("account_id", addAccount(user, qr.getString("platform"), "").getLong("id"))
        return JSONObject().put("status", "confirmed").put("account_id", qr.getLong("account_id"))
    }

    private fun sendCode(email: String, purpose: String, token: String?): JSONObject {
        val known = users.any { it.email == email }
        when (purpose) {
            "register" -> if (known || "@" !in email) throw Fail(400, "邮箱无效或已注册")
            "reset" -> if (!known) throw Fail(404, "该邮箱未注册")
            "delete" -> if (sessions[token]?.email != email) throw Fail(401, "登录已过期，请重新登录")
            else -> throw Fail(400, "未知的验证码用途")
        }
        val code = "%06d".format(SecureRandom().nextInt(1_000_000))
        outbox["$purpose:$email"] = code
        println("[service stand-in] mail to $email: $purpose code $code")
        return message("验证码已发送至 $email")
    }

    private fun checkCode(purpose: String, email: String, body: JSONObject) {
        if (outbox["$purpose:$email"] != body.optString("code")) throw Fail(400, "验证码错误或已过期")
        outbox.remove("$purpose:$email")
    }

    private fun newPassword(body: JSONObject) =
        body.optString(if (body.has("new_password")) "new_password" else "password").also { if (it.length < 6) throw Fail(400, "密码至少 6 位") }

    private fun signIn(user: User): JSONObject {
        val token = UUID.randomUUID().toString()
        sessions[token] = user
        return JSONObject().put("token", token).put("user", user.json())
    }

    private fun addAccount(user: User, platform: String, displayName: String): JSONObject {
        val name = platforms[platform] ?: throw Fail(400, "不支持的平台")
        return JSONObject().put("id", nextId++).put("user_id", user.id).put("platform", platform)
            .put("display_name", displayName.ifBlank { "$name 账号" }).put("enabled", true).put("schedule_time", "08:00")
            .put("weekdays", JSONArray(listOf("1", "2", "3", "4", "5", "6", "7"))).put("options", JSONObject()).also { accounts.add(it) }
    }

    /** A zepp run waits in the zepp queue; the others finish at once. */
    private fun run(account: JSONObject): JSONObject {
        val zepp = account.getString("platform") == "zepp"
        val run = JSONObject().put("id", nextId++).put("user_id", account.getLong("user_id")).put("account_id", account.getLong("id"))
            .put("display_name", account.getString("display_name")).put("platform", account.getString("platform"))
            .put("status", if (zepp) "queued" else "success").put("message", if (zepp) "排队中" else "运行完成").put("created_at", now())
        runs.add(0, run)
        if (zepp) zeppQueue.add(run)
        return run
    }

    private fun now() = LocalDateTime.now().withNano(0).toString().replace('T', ' ')
}
