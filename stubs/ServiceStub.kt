package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the app's web service (accounts, email sign-in, plans and billing, and the
 * OpenAI-style model endpoint), which can't be had here. It answers the calls exactly as Api.kt
 * makes and reads them, on 127.0.0.1. The sign-in email is a line on its output: the code and the
 * link. Nothing here gives a plan; only test code sets [Account.plan].
 */
object ServiceStub {
    /** An account, created at its first sign-in; [plan] null means no plan. */
    class Account(val email: String) {
        @Volatile var plan: String? = null

        /** Epoch seconds of this account's chat requests, for the usage limits. */
        val requests = ConcurrentLinkedQueue<Long>()
    }

    /** One sign-in: the emailed [code] and [link]; [waitKey] is what the app long-polls with. */
    class SignIn(val email: String, val code: String, val waitKey: String, val link: String) {
        private val opened = CountDownLatch(1)
        val confirmed get() = opened.count == 0L

        /** Set once a token has been given for this sign-in; code and link are one-time. */
        @Volatile var used = false

        fun confirm() = opened.countDown()
        fun await(seconds: Long) = opened.await(seconds, TimeUnit.SECONDS)
    }

    val accounts = ConcurrentHashMap<String, Account>()
    val signIns = ConcurrentHashMap<String, SignIn>()
    private val sessions = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var base = ""

    // Requests allowed per usage window: 5 hours and a week (seconds).
    private const val FIVE_HOURS = 5 * 3600L
    private const val WEEK = 7 * 24 * 3600L
    private const val FIVE_HOUR_ALLOWANCE = 50
    private const val WEEK_ALLOWANCE = 500

    /** Starts the stand-in once; returns its base URL. */
    @Synchronized
    fun start(port: Int = 0): String {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
                createContext("/") { ex ->
                    try { route(ex) } catch (e: Exception) { e.printStackTrace() } finally { ex.close() }
                }
                // Several threads, so a held auth/wait doesn't block other calls.
                executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
                start()
            }
            base = "http://127.0.0.1:${server!!.address.port}"
        }
        return base
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = if (ex.requestMethod == "POST") {
            runCatching { JSONObject(ex.requestBody.reader().readText()) }.getOrDefault(JSONObject())
        } else JSONObject()
        when {
            path == "/api/v1/auth/start" -> startSignIn(ex, body.optString("email").trim())
            path == "/link" -> {
                val key = ex.requestURI.rawQuery.orEmpty().substringAfter("key=").let { URLDecoder.decode(it, "UTF-8") }
                val s = signIns.values.find { it.waitKey == key && !it.used }
                    ?: return send(ex, 404, "This sign-in link is not valid any more.", "text/html")
                s.confirm()
                send(ex, 200, "You're signed in. Go back to the EkushAi app.", "text/html")
            }
            path == "/api/v1/auth/wait" -> {
                val s = signIns.values.find { it.waitKey == body.optString("wait_key") && !it.used }
                    ?: return send(ex, 404, error("This sign-in has expired. Send a new link."))
                if (!s.await(5)) return send(ex, 200, JSONObject())
                s.used = true
                send(ex, 200, session(s.email))
            }
            path == "/api/v1/auth/verify" -> {
                val s = signIns[body.optString("email").trim()]
                if (s == null || s.used || s.code != body.optString("code")) {
                    return send(ex, 400, error("That code is wrong or has expired."))
                }
                s.used = true
                send(ex, 200, session(s.email))
            }
            path.startsWith("/web/") -> send(ex, 200, "EkushAi website stand-in: ${path.removePrefix("/web")}", "text/html")
            else -> {
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val account = token?.let { sessions[it] }?.let { accounts[it] }
                    ?: return send(ex, 401, error("You're signed out."))
                when (path) {
                    "/api/v1/logout" -> { sessions.remove(token); send(ex, 200, JSONObject()) }
                    "/api/v1/me" -> send(ex, 200, me(account))
                    "/api/v1/billing" -> send(ex, 200, billing(account))
                    "/api/v1/web-link" -> send(ex, 200, JSONObject().put("url", "$base/web${body.optString("next")}"))
                    "/v1/chat/completions" -> chat(ex, account, body.optJSONArray("messages") ?: JSONArray())
                    else -> send(ex, 404, error("Not found."))
                }
            }
        }
    }

    /** Makes the code and wait key, and "emails" them: prints them on this process's output. */
    private fun startSignIn(ex: HttpExchange, email: String) {
        if (!email.contains("@")) return send(ex, 400, error("Enter your email address."))
        val key = UUID.randomUUID().toString()
        val s = SignIn(email, "%06d".format(random.nextInt(1_000_000)), key, "$base/link?key=$key")
        signIns[email] = s
        println("[email to $email] Your EkushAi sign-in code is ${s.code}, or open ${s.link}")
        send(ex, 200, JSONObject().put("message", "We sent a sign-in link and code to $email.").put("wait_key", key))
    }

    /** A new session token for [email], creating the account at its first sign-in. */
    private fun session(email: String): JSONObject {
        val token = UUID.randomUUID().toString().replace("-", "")
        accounts.computeIfAbsent(email) { Account(it) }
        sessions[token] = email
        return JSONObject().put("token", token).put("email", email)
    }

    private fun planState(a: Account) = JSONObject()
        .put("name", a.plan.orEmpty())
        .put("state", if (a.plan == null) "none" else "active")
        .put("message", if (a.plan == null) "You don't have a plan yet." else "")

    /** Usage in one window: this account's requests in it against the window's allowance. */
    private fun limit(a: Account, window: Long, allowance: Int): JSONObject {
        val now = System.currentTimeMillis() / 1000
        val inWindow = a.requests.filter { it > now - window }
        return JSONObject()
            .put("percent", minOf(100.0, 100.0 * inWindow.size / allowance))
            .put("resets_at", inWindow.minOrNull()?.plus(window) ?: JSONObject.NULL)
    }

    private fun me(a: Account): JSONObject {
        val plan = planState(a)
        return JSONObject().put("email", a.email).put("name", a.email.substringBefore("@"))
            .put("plan_name", plan.getString("name")).put("state", plan.getString("state"))
            .put("message", plan.getString("message"))
            .put("limits", JSONObject()
                .put("5h", limit(a, FIVE_HOURS, FIVE_HOUR_ALLOWANCE))
                .put("week", limit(a, WEEK, WEEK_ALLOWANCE)))
            .put("period_end", JSONObject.NULL)
    }

    private fun billing(a: Account): JSONObject {
        val plans = JSONArray()
        for ((name, monthly) in listOf("Plus" to 500, "Pro" to 1500)) {
            plans.put(JSONObject().put("name", name).put("monthly", monthly).put("yearly", monthly * 10)
                .put("yearly_discount", 17).put("current", a.plan == name).put("path", "/billing/${name.lowercase()}"))
        }
        return JSONObject().put("plan", planState(a).put("ends", JSONObject.NULL).put("team", ""))
            .put("plans", plans).put("payments", JSONArray())
    }

    /** The plan check, then an SSE stream of text made from the last user message. */
    private fun chat(ex: HttpExchange, a: Account, messages: JSONArray) {
        if (a.plan == null) {
            return send(ex, 402, JSONObject().put("error", JSONObject().put("code", "no_plan")
                .put("message", "You don't have a plan yet. Buy a plan to keep using EkushAi.")
                .put("buy_url", "$base/web/billing")))
        }
        a.requests.add(System.currentTimeMillis() / 1000)
        val last = (0 until messages.length()).map { messages.getJSONObject(it) }
            .lastOrNull { it.optString("role") == "user" }?.optString("content").orEmpty()
        // The rewrite prompt's own input is what follows "User input:" up to the blank line.
        val input = if (last.startsWith("User input:\n")) last.removePrefix("User input:\n").substringBefore("\n\n") else last
        val words = input.split(Regex("\\s+")).filter { it.isNotEmpty() }
        var text = words.joinToString(" ").replaceFirstChar { it.uppercase() }
        if (text.isNotEmpty() && text.last() !in ".!?") text += "."
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        fun event(data: String) { out.write("data: $data\n\n".toByteArray()); out.flush() }
        fun delta(d: JSONObject) = JSONObject().put("choices", JSONArray().put(JSONObject().put("delta", d))).toString()
        event(delta(JSONObject().put("role", "assistant")))
        // A few words a chunk.
        text.split(" ").chunked(3).forEachIndexed { i, chunk ->
            event(delta(JSONObject().put("content", (if (i > 0) " " else "") + chunk.joinToString(" "))))
        }
        event("[DONE]")
    }

    private fun error(message: String) = JSONObject().put("error", JSONObject().put("message", message))

    private fun send(ex: HttpExchange, status: Int, body: Any, type: String = "application/json") {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
