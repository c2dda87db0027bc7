/*
 * Posts a device's identity and build details as JSON to the agent sync endpoint and turns the
 * reply into an AgentSyncResponse wrapped in a Result. sync runs on the IO dispatcher, writes the
 * request body, and reads either the success stream or the error stream. A non-2xx reply becomes a
 * device-identity conflict, an HTTP error carrying the server message, or an IOException when the
 * error body is not JSON. isDeviceIdentityConflict and isServiceUnavailable classify the failure
 * held in that Result so callers can decide whether to retry.
 */
package com.brariren.player.agent

import android.content.Context
import android.os.Build
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

object AgentApi {
    private const val ERROR_DEVICE_IDENTITY_CONFLICT = "DEVICE_IDENTITY_CONFLICT"

    /**
     * Every exception, including those thrown on purpose below, is caught by runCatching and
     * returned as a failed Result rather than propagated. The timeouts default to the normal
     * values, but callers may pass the shorter startup ones.
     */
    suspend fun sync(
        context: Context,
        deviceId: String,
        deviceSecret: String,
        connectTimeoutMs: Int = AgentApiConfig.CONNECT_TIMEOUT_MS,
        readTimeoutMs: Int = AgentApiConfig.READ_TIMEOUT_MS
    ): Result<AgentSyncResponse> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject()
                .put("device_id", deviceId)
                .put("agent_id", deviceId)
                .put("device_secret", deviceSecret)
                .put("platform", "android")
                .put("package_name", context.packageName)
                .put("manufacturer", Build.MANUFACTURER.orEmpty())
                .put("model", Build.MODEL.orEmpty())
                .put("android_sdk", Build.VERSION.SDK_INT)
                .put("app_version", appVersionName(context))

            var connection: HttpURLConnection? = null
            try {
                connection = (URL(AgentApiConfig.SYNC_URL).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = connectTimeoutMs
                    readTimeout = readTimeoutMs
                    doOutput = true
                    useCaches = false
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("Accept", "application/json")
                }

                OutputStreamWriter(
                    connection.outputStream,
                    Charsets.UTF_8
                ).buffered().use { writer ->
                    writer.write(body.toString())
                }

                val statusCode = connection.responseCode
                // The error stream can be null, so the safe calls fall back to an empty string; an
                // empty failure body then fails JSON parsing and becomes the generic
                // invalid-response IOException.
                val responseText = (if (statusCode in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                })?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

                if (statusCode !in 200..299) {
                    val errorBody = runCatching { JSONObject(responseText) }.getOrNull()
                        ?: throw java.io.IOException(
                            "Activation service returned an invalid response (HTTP $statusCode). Please try again later."
                        )
                    val message = errorBody.optString("message").trim()
                    val errorCode = errorBody.optString("error_code").trim()
                    val normalizedCode = errorCode.uppercase()
                    val messageLooksLikeSafeIdentityConflict =
                        message.contains("another device identity", ignoreCase = true) ||
                            message.contains("different installation", ignoreCase = true)
                    // A conflict needs status 409 plus either the error code (matched after
                    // uppercasing, so case is ignored) or one of two message phrases; a 409
                    // without either falls through to AgentServiceHttpException.
                    if (
                        statusCode == 409 &&
                        (normalizedCode == ERROR_DEVICE_IDENTITY_CONFLICT || messageLooksLikeSafeIdentityConflict)
                    ) {
                        throw AgentDeviceIdentityConflictException(
                            "This Device ID belongs to a previous installation."
                        )
                    }
                    // A blank server message is replaced with generic text naming the status, e.g.
                    // "Activation service returned HTTP 404."
                    throw AgentServiceHttpException(
                        statusCode,
                        message.ifBlank {
                            "Activation service returned HTTP $statusCode."
                        }
                    )
                }

                // Only JSONException is wrapped as IOException, so a malformed success body counts
                // as transient in isServiceUnavailable.
                try {
                    parseResponse(responseText)
                } catch (exception: JSONException) {
                    throw java.io.IOException(
                        "Activation service returned an invalid response. Please try again later.",
                        exception
                    )
                }
            } finally {
                // Runs on success and on every thrown failure, so the connection is released
                // either way.
                connection?.disconnect()
            }
        }
    }

    fun isDeviceIdentityConflict(error: Throwable): Boolean =
        error is AgentDeviceIdentityConflictException

    /**
     * Example: HTTP 429 or 503 gives true and 404 gives false; any IOException, including timeouts
     * and wrapped malformed replies, gives true.
     */
    fun isServiceUnavailable(error: Throwable): Boolean = when (error) {
        is java.io.IOException -> true
        is AgentServiceHttpException -> error.responseCode == 429 || error.responseCode >= 500
        else -> false
    }

    internal fun parseResponse(responseText: String): AgentSyncResponse {
        val root = JSONObject(responseText)
        // A missing status becomes an empty string; trimming and uppercasing mean " pending" and
        // "PENDING" reach parseAgentSyncStatus as the same text.
        val status = root.optString("status", "")
            .trim()
            .uppercase()
            .let(::parseAgentSyncStatus)
        val message = root.optString("message").trim()
        val configurationJson = root.optJSONObject("configuration")
        // Configuration is null when the key is absent or not an object; inside it a missing
        // version becomes 0, a blank profile name takes the default label, and the password alone
        // is left untrimmed.
        val configuration = configurationJson?.let { json ->
            AgentXtreamConfiguration(
                json.optLong("version", 0L),
                json.optString("profile_name", "brariRen Agent")
                    .trim()
                    .ifBlank { "brariRen Agent" },
                json.optString("server_url").trim(),
                json.optString("username").trim(),
                json.optString("password"),
                json.optString("restriction_code").trim()
            )
        }
        return AgentSyncResponse(status, message, configuration)
    }

    /**
     * Any failure reading package info yields an empty app_version, so this lookup never makes
     * sync fail.
     */
    private fun appVersionName(context: Context): String {
        return runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        }.getOrDefault("")
    }
}
