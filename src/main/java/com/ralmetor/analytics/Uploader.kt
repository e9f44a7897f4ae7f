/*
 * Posts a batch of events as one JSON body to the endpoint's /collect path and turns every outcome
 * into a Result rather than throwing. Headers carry the app key and token plus a fresh millisecond
 * timestamp and nonce on each call. Result.retryable tells the caller whether resending the same
 * batch makes sense.
 */
package com.ralmetor.analytics

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

internal class Uploader(private val config: AnalyticsConfig) {

    data class Result(val ok: Boolean, val retryable: Boolean, val message: String)

    fun upload(installId: String, sessionId: String, events: List<JSONObject>): Result {
        /**
         * An empty batch succeeds without opening a connection.
         */
        if (events.isEmpty()) return Result(true, false, "empty")
        /**
         * An endpoint ending in '/' still gives a single slash before collect.
         */
        val url = "${config.endpoint.trimEnd('/')}/collect"
        val body = JSONObject().apply {
            put("appKey", config.appKey)
            put("installId", installId)
            put("sessionId", sessionId)
            put("events", JSONArray(events))
            put("packageName", config.packageName)
            put("signatureSha256", config.signatureSha256)
        }.toString()

        val ts = System.currentTimeMillis()
        /**
         * A random UUID with its hyphens removed, 32 hex characters.
         */
        val nonce = UUID.randomUUID().toString().replace("-", "")
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("X-App-Key", config.appKey)
                setRequestProperty("X-App-Token", config.appToken)
                setRequestProperty("X-Ts", ts.toString())
                setRequestProperty("X-Nonce", nonce)
            }
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
            // Only 200 counts as success; 401, 403 and 409 add the error body to the message, and
            // any other status is retryable.
            when (conn.responseCode) {
                200 -> Result(true, false, "ok")
                401, 403, 409 -> {
                    // The request was rejected; these responses are not retried.
                    val msg = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                        ?: ""
                    Result(false, false, "http ${conn.responseCode} $msg")
                }
                else -> Result(false, true, "http ${conn.responseCode}")
            }
        } catch (e: Exception) {
            // Connect, timeout and write failures end here and are marked retryable.
            Result(false, true, e.message ?: e.javaClass.simpleName)
        } finally {
            runCatching { conn?.disconnect() }
        }
    }

    fun log(msg: String) {
        if (config.debug) Log.d("TRYA", msg)
    }
}
