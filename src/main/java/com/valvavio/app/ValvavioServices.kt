/*
 * Builds and sends JSON requests to a single HTTPS service host, with every path held to the /api/
 * prefix. request returns a builder that carries the Origin and no-store headers. get, post and
 * delete finish that builder and pass it to execute, which runs the call on the IO dispatcher and
 * parses the body as a JSON object. A failed status raises an exception that carries the body's
 * "error" field when it has one.
 */
package com.valvavio.app

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/*
 * ACCOUNT + EXTERNAL SERVICES.
 * These calls reuse the OkHttp client from ValvavioApi and send the same
 * Origin and no-store headers. Endpoints are restricted to /api/ paths on the
 * service host.
 */
object ValvavioServices {
    private const val base = "https://service.example"

    /* File transfers get longer read/write timeouts than ordinary calls.
     * The client is derived from the base client, so it shares its pool and interceptors.
     */
    val transferClient: OkHttpClient =
        ValvavioApi.client.newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.MINUTES)
            .writeTimeout(15, TimeUnit.MINUTES)
            .retryOnConnectionFailure(false)
            .build()

    fun request(path: String): Request.Builder {
        // The scheme and host are checked again after parsing, as a second guard on the final URL.
        require(path.startsWith("/api/"))
        val url = (base + path).toHttpUrl()
        require(url.isHttps && url.host == "service.example")
        return Request.Builder()
            .url(url)
            .header("Origin", base)
            .header("Cache-Control", "no-store")
    }

    suspend fun execute(request: Request, transfer: Boolean = false): JSONObject =
        withContext(Dispatchers.IO) {
            (if (transfer) transferClient else ValvavioApi.client).newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // A body that cannot be parsed becomes an empty object, so failed statuses still
                // produce a message. The check below tells this case apart from a genuine "{}".
                val json = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
                if (!response.isSuccessful) {
                    // For example, a 503 with an HTML body gives "Service error (503)".
                    throw IllegalStateException(json.optString("error", "Service error (${response.code})"))
                }
                // Reject HTML/challenge responses instead of pretending they succeeded.
                if (text.isNotBlank() && json.length() == 0 && text.trim() != "{}") {
                    throw IllegalStateException("Invalid server response.")
                }
                json
            }
        }

    suspend fun get(path: String): JSONObject = execute(request(path).get().build())

    suspend fun post(path: String, data: JSONObject): JSONObject =
        execute(
            request(path)
                .post(data.toString().toRequestBody("application/json".toMediaType()))
                .build()
        )

    suspend fun delete(path: String): JSONObject = execute(request(path).delete().build())
}
