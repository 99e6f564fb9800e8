/*
 * Sends JSON requests for analysis, practice scripts, quota, invite redemption and speech audio to
 * an HTTP coach service, and decodes the replies. Each public call builds a body and goes through
 * post(), which chooses the endpoint, and then request(), which does the network work. request()
 * runs a blocking HttpURLConnection on a cached thread pool and bridges it to a coroutine,
 * resuming at most once with the response bytes or an exception. close() stops the pool with
 * shutdownNow.
 */
package com.mitenor.talkthrough

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * betaAccess is called again on every post() and available() call, so a token stored or removed
 * later applies to the next request.
 */
class CoachClient(
    private val installId: String,
    private val betaAccess: () -> String?,
) {
    @Serializable
    data class BetaReply(val accessToken: String, val quota: Quota)

    @Serializable
    private data class QuotaReply(val quota: Quota)

    @Serializable
    private data class BetaRequest(val invite: String, val deviceSecret: String)

    @Serializable
    private data class SpeechRequest(
        val text: String,
        val voice: String,
        val version: Int = 1,
    )

    /**
     * A cached pool adds a thread for each concurrent blocking request and reuses idle ones.
     */
    private val executor = Executors.newCachedThreadPool()

    fun available(prefs: Preferences): Boolean = betaAccess() != null || hasDevelopmentServer(prefs)

    suspend fun analyze(input: CoachRequest, prefs: Preferences): AnalysisReply =
        JsonCodec.decodeFromString(post("analyze", JsonCodec.encodeToString(input), prefs).decodeToString())

    suspend fun script(input: CoachRequest, prefs: Preferences): ScriptReply =
        JsonCodec.decodeFromString(post("practice-script", JsonCodec.encodeToString(input), prefs).decodeToString())

    suspend fun quota(prefs: Preferences): Quota =
        JsonCodec.decodeFromString<QuotaReply>(post("quota", "{}", prefs).decodeToString()).quota

    /**
     * Always targets the development server, even when a beta token exists. The health call runs
     * first, so an unreachable or failing server throws before quota is asked.
     */
    suspend fun developmentQuota(prefs: Preferences): Quota {
        val endpoint = developmentEndpoint(prefs)
        request("health", null, endpoint)
        return JsonCodec.decodeFromString<QuotaReply>(request("quota", "{}", endpoint).decodeToString()).quota
    }

    /**
     * Redemption always uses the configured service URL with no bearer token, because the access
     * token is what the reply provides.
     */
    suspend fun redeem(invite: String, deviceSecret: String): BetaReply {
        val body = JsonCodec.encodeToString(BetaRequest(invite, deviceSecret))
        val official = Endpoint(BuildConfig.ANDROID_COACH_URL)
        val data = request("redeem", body, official)
        return JsonCodec.decodeFromString(data.decodeToString())
    }

    suspend fun speech(text: String, voice: String, prefs: Preferences): ByteArray =
        post("speech", JsonCodec.encodeToString(SpeechRequest(text, voice)), prefs)

    /**
     * A beta token takes precedence: the development server is used only when betaAccess returns
     * null.
     */
    private suspend fun post(path: String, body: String, prefs: Preferences): ByteArray {
        val access = betaAccess()
        val endpoint = if (access != null) {
            Endpoint(
                url = BuildConfig.ANDROID_COACH_URL,
                token = access,
            )
        } else {
            developmentEndpoint(prefs)
        }
        return request(path, body, endpoint)
    }

    private data class Endpoint(val url: String, val token: String? = null)

    private fun developmentEndpoint(prefs: Preferences): Endpoint {
        if (!hasDevelopmentServer(prefs)) throw IOException("请先使用邀请码开通在线分析。")
        val value = runCatching { URI(prefs.devAddress.trim()) }
            .getOrElse { throw IOException("服务器地址无效。") }
        val allowed = value.userInfo == null &&
            value.query == null &&
            value.fragment == null &&
            value.host != null &&
            value.scheme in setOf("http", "https")
        if (!allowed) throw IOException("服务器地址无效。")
        val token = prefs.devToken.trim()
        return Endpoint(value.toString(), token)
    }

    /**
     * BuildConfig.DEBUG gates this, so release builds never use a development server.
     */
    private fun hasDevelopmentServer(prefs: Preferences): Boolean = BuildConfig.DEBUG && prefs.devAddress.isNotBlank()

    private suspend fun request(
        path: String,
        body: String?,
        endpoint: Endpoint,
    ): ByteArray = suspendCancellableCoroutine { continuation ->
        val url = URI("${endpoint.url.trimEnd('/')}/$path").toURL()
        val connection = url.openConnection() as HttpURLConnection
        // Disconnecting on cancellation unblocks a worker stuck in connect or read. The resulting
        // exception is then dropped, because the continuation is no longer active.
        continuation.invokeOnCancellation { connection.disconnect() }
        executor.execute {
            try {
                // Skips all network work if the caller was cancelled before the task started.
                if (!continuation.isActive) return@execute
                // Redirect statuses are not in 200..299, so a redirect surfaces as an error
                // instead of being followed.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 12_000
                // Short calls get a short read timeout; generation calls may take minutes.
                connection.readTimeout = if (path in setOf("health", "quota", "redeem")) 12_000 else 250_000
                endpoint.token?.let {
                    connection.setRequestProperty("Authorization", "Bearer $it")
                }
                connection.setRequestProperty("X-TT-Install", installId)
                // Without a body the default method, GET, is used, as for the health check.
                if (body != null) {
                    val data = body.encodeToByteArray()
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.setFixedLengthStreamingMode(data.size)
                    connection.outputStream.use { it.write(data) }
                }
                val code = connection.responseCode
                if (code !in 200..299) {
                    // Reads the whole error body, keeps the first 8192 characters, and takes
                    // error.message_zh. Any parse failure or missing field falls back to the
                    // generic message that includes the status code.
                    val message = connection.errorStream
                        ?.bufferedReader(Charsets.UTF_8)
                        ?.use { it.readText().take(8 * 1024) }
                        ?.let {
                            runCatching {
                                JsonCodec.parseToJsonElement(it).jsonObject
                                    .getValue("error").jsonObject["message_zh"]?.jsonPrimitive?.contentOrNull
                            }.getOrNull()
                        }
                        ?: "分析服务返回错误（$code）。"
                    throw IOException(message)
                }
                val bytes = connection.inputStream.use { it.readBytes() }
                // The isActive checks keep a cancelled continuation from being resumed.
                if (continuation.isActive) continuation.resume(bytes)
            } catch (error: Exception) {
                if (continuation.isActive) continuation.resumeWithException(error)
            } finally {
                connection.disconnect()
            }
        }
    }

    fun close() {
        executor.shutdownNow()
    }
}
