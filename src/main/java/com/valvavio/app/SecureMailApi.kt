/*
 * Makes authenticated JSON calls to the secure mail endpoint to list, send and delete messages.
 * Every call goes through a private helper that runs on the IO dispatcher. The helper uses a
 * client with longer timeouts and no connection retry. It turns unparseable or unsuccessful
 * responses into IllegalStateException with a user-facing message.
 */
package com.valvavio.app

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object SecureMailApi {
    private const val PATH = "/api/member/secure-mail"

    /** Separate client with longer timeouts, derived from ValvavioApi's shared client. **/
    private val client = ValvavioApi.client.newBuilder()
        .readTimeout(180, TimeUnit.SECONDS)
        .callTimeout(210, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    private suspend fun request(method: String, data: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            // This check runs before any request is built, so a locked session never reaches the
            // network.
            require(MemberSession.authenticated) { "Please unlock VALVAVIO." }

            val request = Request.Builder()
                .url("https://portal.example" + PATH)
                .header("Origin", "https://portal.example")
                .header("Accept", "application/json")
                .header("Cache-Control", "no-store")
                .apply {
                    // POST and DELETE need data and fail through requireNotNull without it. GET
                    // ignores any data.
                    val body = data?.toString()?.toRequestBody("application/json".toMediaType())
                    when (method) {
                        "GET" -> get()
                        "POST" -> post(requireNotNull(body))
                        "DELETE" -> delete(requireNotNull(body))
                        else -> error("Unsupported operation")
                    }
                }
                .build()

            client.newCall(request).execute().use { response ->
                val parsed = try {
                    // A null body counts as an empty object. Any body text that is not a JSON
                    // object becomes the unavailable error.
                    JSONObject(response.body?.string() ?: "{}")
                } catch (e: Exception) {
                    throw IllegalStateException("Secure Mail temporarily unavailable.")
                }
                if (!response.isSuccessful) {
                    // The body is parsed before the status is checked, so a server "error" field,
                    // when present, becomes the message.
                    throw IllegalStateException(parsed.optString("error", "Secure Mail operation failed."))
                }
                parsed
            }
        }

    suspend fun list(): JSONObject = request("GET")

    /**
     * Attaches the mailbox password for this request only and removes it
     * from the payload afterwards.
     */
    suspend fun send(payload: JSONObject): JSONObject {
        // A missing mailbox password stops the send before the payload is changed.
        val password = MemberSession.passwordForMail()
            ?: throw IllegalStateException("Please unlock your mailbox.")
        payload.put("mailboxPassword", password)
        return try {
            request("POST", payload)
        } finally {
            payload.remove("mailboxPassword")
        }
    }

    /**
     * The screen's composer form: one recipient, the encoded body, the optional password, the
     * attachments and the expiry in milliseconds as a decimal string, counted from sending.
     */
    suspend fun send(
        recipient: String,
        subject: String,
        body: ByteArray,
        password: String,
        files: List<SMFile>,
        expiry: String
    ): JSONObject = send(JSONObject()
        .put("recipients", JSONArray().put(recipient))
        .put("subject", subject)
        .put("body", String(body, Charsets.UTF_8))
        .put("password", password)
        .put("duration", expiry.toLong())
        .put("startMode", "sent")
        .put("attachments", withContext(Dispatchers.IO) { attachments(files) }))

    suspend fun destroy(messageId: String): JSONObject =
        request("DELETE", JSONObject().put("messageId", messageId))
}
