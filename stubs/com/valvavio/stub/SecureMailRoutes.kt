/*
 * Part of the stand-in for the remote service (see StubServer.kt): the SecureMail endpoints.
 * Each send stores one message per recipient for the signed-in member; the list reports them with
 * their expiry (past expiries read as "expired"); DELETE destroys one, wiping its content.
 */
package com.valvavio.stub

import java.util.Base64
import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject

private class SecureMessage(
    val messageId: String,
    val owner: String,
    val recipient: String,
    var subject: String,
    var body: String,
    var password: String,
    var attachments: List<Pair<String, ByteArray>>,
    val created: Long,
    val expiresAt: Long,
    val maxViews: Int,
    val allowDownload: Boolean,
    var status: String = "sent",
)

private val secureMail = WeakHashMap<StubServer, MutableList<SecureMessage>>()

private const val MAX_ATTACHMENT_BYTES = 5_000_000
private const val THIRTY_DAYS = 2_592_000_000L

fun StubServer.secureMailRoutes() {
    val messages = synchronized(secureMail) { secureMail.getOrPut(this) { mutableListOf() } }
    val path = "/api/member/secure-mail"

    route("GET", path) { call ->
        val member = call.requireMember()
        val now = System.currentTimeMillis()
        val list = JSONArray()
        synchronized(messages) {
            messages.filter { it.owner == member }.sortedByDescending { it.created }.forEach { message ->
                if (message.status == "sent" && message.expiresAt in 1 until now) message.status = "expired"
                list.put(JSONObject()
                    .put("messageId", message.messageId)
                    .put("recipient", message.recipient)
                    .put("status", message.status)
                    .put("created", message.created)
                    .put("first_view", 0L)
                    .put("last_view", 0L)
                    .put("expires_at", message.expiresAt)
                    .put("views", 0))
            }
        }
        call.send(200, JSONObject().put("messages", list))
    }

    route("POST", path) { call ->
        val member = call.requireMember()
        val json = call.json()
        if (json.optString("mailboxPassword") != passwords[member]) call.fail(403, "Mailbox password incorrect.")
        val recipients = json.optJSONArray("recipients") ?: JSONArray()
        val addresses = List(recipients.length()) { recipients.optString(it).trim() }.filter(String::isNotEmpty).distinct()
        if (addresses.size !in 1..5) call.fail(400, "Enter one to five recipients.")
        if (addresses.any { !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it) }) call.fail(400, "Invalid recipient address.")
        val password = json.optString("password")
        if (password.isNotEmpty() && password.length < 8) call.fail(400, "Password must contain 8 characters.")
        val maxViews = json.optInt("maxViews", 0)
        if (maxViews !in 0..100) call.fail(400, "Viewing limit must be 0 to 100.")
        val items = json.optJSONArray("attachments") ?: JSONArray()
        val files = List(items.length()) { index ->
            val item = items.optJSONObject(index) ?: call.fail(400, "Invalid attachment.")
            val bytes = try { Base64.getDecoder().decode(item.optString("data")) } catch (e: IllegalArgumentException) { call.fail(400, "Invalid attachment.") }
            item.optString("filename", "attachment") to bytes
        }
        if (files.size > 5) call.fail(400, "Maximum five attachments.")
        if (files.sumOf { it.second.size } > MAX_ATTACHMENT_BYTES) call.fail(413, "Attachments exceed 5 MB.")
        val body = json.optString("body")
        if (body.isBlank() && files.isEmpty()) call.fail(400, "Message is empty.")
        val now = System.currentTimeMillis()
        val expiresAt = when (json.optString("startMode", "sent")) {
            "sent" -> {
                val duration = json.optLong("duration", 0L)
                if (duration !in 1..THIRTY_DAYS) call.fail(400, "Invalid expiry.")
                now + duration
            }
            // Counted from the first opening, which has not happened yet.
            "first_view" -> 0L
            "absolute" -> json.optLong("absoluteExpiry").also {
                if (it <= now || it > now + THIRTY_DAYS) call.fail(400, "Choose a future time within 30 days.")
            }
            else -> call.fail(400, "Invalid expiry.")
        }
        val deliveries = JSONArray()
        synchronized(messages) {
            addresses.forEach { address ->
                val message = SecureMessage(
                    nextId().toString(), member, address, json.optString("subject"), body, password,
                    files.map { it.first to it.second.copyOf() }, now, expiresAt,
                    if (json.optBoolean("destroyAfterRead")) 1 else maxViews, json.optBoolean("allowDownload", true),
                )
                messages += message
                deliveries.put(JSONObject().put("recipient", address).put("messageId", message.messageId).put("status", "sent"))
            }
        }
        call.send(200, JSONObject().put("deliveries", deliveries))
    }

    route("DELETE", path) { call ->
        val member = call.requireMember()
        val id = call.json().optString("messageId")
        synchronized(messages) {
            val message = messages.firstOrNull { it.owner == member && it.messageId == id }
                ?: call.fail(404, "Secure message not found.")
            if (message.status == "destroyed") call.fail(409, "Secure message already destroyed.")
            message.status = "destroyed"
            message.subject = ""; message.body = ""; message.password = ""
            message.attachments.forEach { it.second.fill(0) }
            message.attachments = emptyList()
        }
        call.send(200, JSONObject().put("status", "destroyed"))
    }
}
