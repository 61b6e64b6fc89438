package com.sellalin.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the EkushAi website's /api/v1 JSON endpoints and its /v1 chat
 * endpoint (OpenAI-compatible streaming).
 */
object Api {
    private const val OFFLINE = "Can't connect to EkushAi. Check your internet or office network connection."

    /** The signed-in account, its plan and usage limits. */
    data class Info(val email: String, val name: String, val planName: String, val state: String, val message: String, val fiveHour: Limit, val week: Limit, val periodEnd: Long)

    /** One usage window. [fraction] is 0…1; [resetsAt] is an epoch timestamp. */
    data class Limit(val fraction: Double, val resetsAt: Long?)

    /**
     * Everything the billing page shows: the current plan state, the priced
     * plans, and the payment history.
     */
    data class Billing(
        val current: Current,
        val plans: List<Plan>,
        val payments: List<Payment>,
    ) {
        data class Current(val name: String, val state: String, val message: String, val ends: Long, val team: String)
        data class Plan(val name: String, val monthly: Int, val yearly: Int, val yearlyDiscount: Int, val current: Boolean, val path: String)
        data class Payment(val date: Long, val plan: String, val what: String, val yearly: Boolean, val amount: Int, val status: String, val ends: Long)
    }

    /** The website URL the server returns for [path]. */
    suspend fun webLink(path: String): String =
        call("api/v1/web-link", JSONObject().put("next", path), auth = true, timeout = 10_000).optString("url")

    private fun url(path: String): URL {
        if (!Config.accountURL.startsWith("http")) throw ApiError("Enter the EkushAi website address first.")
        return URL("${Config.accountURL}/$path")
    }

    /** The error for a missing or rejected token. */
    private fun signedOut() = ApiError("You're signed out. Sign in to keep using EkushAi.", signedOut = true)

    /** One request to a site endpoint, decoded as JSON (empty object when the body isn't). */
    private suspend fun call(
        path: String,
        body: JSONObject? = null,
        auth: Boolean = false,
        timeout: Int = 30_000,
    ): JSONObject = withContext(Dispatchers.IO) {
        // The presence of a body picks the method, so a POST with no fields still needs an empty
        // JSONObject.
        val http = open(path, if (body == null) "GET" else "POST", auth, timeout)
        try {
            val status = try {
                if (body != null) {
                    http.doOutput = true
                    http.setRequestProperty("Content-Type", "application/json")
                    http.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                http.responseCode
            } catch (e: IOException) {
                // Code -1 marks "no connection" so waitForLink can tell it from server answers.
                throw ApiError(OFFLINE, code = -1)
            }
            val stream = if (status in 200..299) http.inputStream else http.errorStream
            // errorStream can be null, for example with no body; that reads as an empty string.
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A body that is not a JSON object becomes an empty object, so callers read defaults
            // rather than failing on parse.
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (status != 200) {
                // A 401 means signed out only on authenticated calls. On the sign-in endpoints,
                // the server's own message is shown instead.
                if (status == 401 && auth) throw signedOut()
                throw ApiError(json.optJSONObject("error")?.optString("message")?.ifEmpty { null } ?: "EkushAi website error $status.", code = status)
            }
            json
        } finally {
            http.disconnect()
        }
    }

    /** An open request to a site endpoint; [path] relative to the account URL. */
    private fun open(path: String, method: String, auth: Boolean, timeout: Int): HttpURLConnection {
        val http = url(path).openConnection() as HttpURLConnection
        http.requestMethod = method
        http.connectTimeout = 10_000
        http.readTimeout = timeout
        http.setRequestProperty("Accept", "application/json")
        if (auth) {
            // Fails before any network traffic when no token is saved.
            if (Config.token.isEmpty()) throw signedOut()
            http.setRequestProperty("Authorization", "Bearer ${Config.token}")
        }
        return http
    }

    /** A /v1 error summary, or null when the body is not one. */
    private fun errorMessage(text: String): JSONObject? = runCatching { JSONObject(text).optJSONObject("error") }.getOrNull()

    // "percent" is 0…100; it is kept as a 0…1 fraction.
    private fun limit(o: JSONObject?) = Limit(
        fraction = (((o?.optDouble("percent", 0.0) ?: 0.0).takeIf { !it.isNaN() } ?: 0.0) / 100.0).coerceIn(0.0, 1.0),
        resetsAt = if (o != null && o.has("resets_at") && !o.isNull("resets_at")) o.optLong("resets_at") else null,
    )

    private fun info(o: JSONObject): Info {
        val limits = o.optJSONObject("limits")
        return Info(
            email = o.optString("email"),
            name = o.optString("name"),
            planName = o.optString("plan_name"),
            state = o.optString("state"),
            message = o.optString("message"),
            fiveHour = limit(limits?.optJSONObject("5h")),
            week = limit(limits?.optJSONObject("week")),
            periodEnd = o.optDouble("period_end", 0.0).takeIf { !it.isNaN() }?.toLong() ?: 0,
        )
    }

    /** An epoch field that may be absent or null. */
    private fun epoch(o: JSONObject, key: String): Long =
        if (o.isNull(key)) 0 else o.optDouble(key, 0.0).takeIf { !it.isNaN() }?.toLong() ?: 0

    /** Everything the billing page reads, in one call. */
    suspend fun billing(): Billing {
        val j = call("api/v1/billing", auth = true, timeout = 10_000)
        val currentJson = j.optJSONObject("plan") ?: JSONObject()
        val current = Billing.Current(
            name = currentJson.optString("name"),
            state = currentJson.optString("state"),
            message = currentJson.optString("message"),
            ends = epoch(currentJson, "ends"),
            team = currentJson.optString("team"),
        )
        val plans = j.optJSONArray("plans")?.let { arr ->
            (0 until arr.length()).map { i ->
                val p = arr.getJSONObject(i)
                Billing.Plan(
                    name = p.optString("name"),
                    monthly = p.optInt("monthly"),
                    yearly = p.optInt("yearly"),
                    yearlyDiscount = p.optInt("yearly_discount"),
                    current = p.optBoolean("current"),
                    // Website path for the plan.
                    path = p.optString("path").ifEmpty { "/dashboard" },
                )
            }
        } ?: emptyList()
        val payments = j.optJSONArray("payments")?.let { arr ->
            (0 until arr.length()).map { i ->
                val p = arr.getJSONObject(i)
                Billing.Payment(
                    date = epoch(p, "date"),
                    plan = p.optString("plan"),
                    what = p.optString("what"),
                    yearly = p.optString("billing") == "yearly",
                    amount = p.optInt("amount"),
                    status = p.optString("status"),
                    ends = epoch(p, "ends"),
                )
            }
        } ?: emptyList()
        return Billing(current, plans, payments)
    }

    /** Starts sign-in for [email]; returns the message to show and a wait key for the link, if any. */
    suspend fun startSignIn(email: String): Pair<String, String?> {
        val j = call("api/v1/auth/start", JSONObject().put("email", email).put("device", Config.deviceName).put("wait", true))
        // With no wait key, there is nothing to long-poll.
        val waitKey = j.optString("wait_key").ifEmpty { null }
        return Pair(j.optString("message").ifEmpty { "We sent a sign-in link to $email." }, waitKey)
    }

    private fun saveToken(j: JSONObject, email: String) {
        Config.token = j.optString("token")
        Config.email = j.optString("email").ifEmpty { email }
    }

    /** Long-polls until the sign-in link has been used and a token is saved. */
    suspend fun waitForLink(key: String) {
        // When the coroutine is cancelled, the loop ends and the function returns normally without
        // saving a token.
        while (coroutineContext.isActive) {
            try {
                val j = call("api/v1/auth/wait", JSONObject().put("wait_key", key).put("device", Config.deviceName).put("device_id", Config.deviceID), timeout = 15_000)
                if (j.optString("token").isNotEmpty()) {
                    // The server's email wins; the stored email is only the fallback.
                    saveToken(j, Config.email)
                    return
                }
            } catch (e: ApiError) {
                // Offline or server errors are retried; anything else ends the wait.
                if (e.code != -1 && e.code < 500) throw e
            }
            delay(2_000)
        }
    }

    /** Exchange email + code for a token, and remember the email. */
    suspend fun verify(email: String, code: String) {
        val j = call("api/v1/auth/verify", JSONObject().put("email", email).put("code", code).put("device", Config.deviceName).put("device_id", Config.deviceID), timeout = 15_000)
        saveToken(j, email)
    }

    /** The account behind the saved token. */
    suspend fun me(): Info = info(call("api/v1/me", auth = true, timeout = 10_000))

    /** End the session on the server and on the device (best effort). */
    suspend fun signOut() {
        // Logout failures, including being offline, are swallowed so the device is always cleared.
        runCatching { call("api/v1/logout", JSONObject(), auth = true, timeout = 5_000) }
        Config.forget()
    }

    /**
     * One chat turn: POST the history to /v1/chat/completions with stream=true
     * and emit each response fragment as it arrives (OpenAI-compatible SSE,
     * `data: {delta}` lines ending with `data: [DONE]`). [kind] is sent as the
     * X-SellaLin-Kind header.
     */
    fun stream(messages: List<Msg>, kind: String): Flow<String> = flow {
        // The flow is cold, so every collection sends a new request. Reads may block for up to 240
        // s between chunks.
        val http = open("v1/chat/completions", "POST", auth = true, timeout = 240_000)
        try {
            http.doOutput = true
            http.setRequestProperty("Content-Type", "application/json")
            http.setRequestProperty("Accept", "text/event-stream")
            http.setRequestProperty("X-SellaLin-Kind", kind)
            val body = JSONObject().put("model", "sellalin").put("stream", true).put("temperature", 0.3)
            body.put("messages", JSONArray(messages.map { JSONObject().put("role", it.role).put("content", it.content) }))
            val status: Int
            try {
                // Connection failures before any status arrives are reported as offline.
                http.outputStream.use { it.write(body.toString().toByteArray()) }
                status = http.responseCode
            } catch (e: IOException) {
                throw ApiError(OFFLINE)
            }
            if (status != 200) {
                val text = http.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                val err = errorMessage(text)
                when {
                    // On this endpoint a 401 is always the saved token being rejected, since the
                    // request is always authenticated.
                    status == 401 -> throw signedOut()
                    // Only a 402 with code "no_plan" carries a purchase link; other 402s take the
                    // generic branch.
                    status == 402 && err?.optString("code") == "no_plan" ->
                        throw ApiError(
                            err.optString("message").ifEmpty { "Buy a plan to keep using EkushAi." },
                            buyUrl = err.optString("buy_url").ifEmpty { null },
                        )
                    else -> throw ApiError(err?.optString("message")?.ifEmpty { null } ?: "EkushAi error $status. Try again.")
                }
            }
            try {
                http.inputStream.bufferedReader().use { reader ->
                    while (true) {
                        val line = reader.readLine() ?: break
                        if (!line.startsWith("data:")) continue
                        // Dropping the five characters of "data:" and trimming accepts both "data:
                        // {...}" and "data:{...}".
                        val data = line.substring(5).trim()
                        if (data == "[DONE]") break
                        // Lines that are not valid JSON or have no choices[0].delta (for example a
                        // role-only or usage chunk) are skipped rather than ending the stream.
                        val delta = runCatching { JSONObject(data).getJSONArray("choices").getJSONObject(0).getJSONObject("delta") }.getOrNull()
                            ?: continue
                        // A JSON null content is skipped here so it is never emitted as text;
                        // empty fragments are dropped as well.
                        if (delta.isNull("content")) continue
                        val fragment = delta.optString("content")
                        if (fragment.isNotEmpty()) emit(fragment)
                    }
                }
            } catch (e: IOException) {
                throw ApiError(OFFLINE)
            }
        } finally {
            // This runs on cancellation too, so a collector that stops early closes the
            // connection.
            http.disconnect()
        }
    }.flowOn(Dispatchers.IO)
}
