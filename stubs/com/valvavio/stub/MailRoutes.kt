/*
 * Part of the stand-in for the remote service (see StubServer.kt): private mail. Mailboxes hold
 * Inbox, Sent and Archive folders in memory; every action needs the member's mail password. A sent
 * message is filed in the sender's Sent folder and in the Inbox of each recipient who is a member
 * here; other well-formed addresses are accepted and not delivered, and entries that are not of the
 * form name@domain are answered as rejected. A mail is unread until it is read; a Sent copy is read.
 */
package com.valvavio.stub

import java.util.Base64
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

private class Mail(val uid: Long, val owner: String, val folder: String, val from: String, val to: String, val cc: String,
    val subject: String, val text: String, val messageId: String, val references: String, val date: String, val files: List<Part>, var seen: Boolean = false)

private val mailboxes = WeakHashMap<StubServer, CopyOnWriteArrayList<Mail>>()

fun StubServer.mailRoutes() {
    val mails = synchronized(mailboxes) { mailboxes.getOrPut(this) { CopyOnWriteArrayList() } }
    fun checkPassword(call: Call, email: String, password: String) {
        if (passwords[email] != password) call.fail(401, "The mail password is incorrect.")
    }
    fun find(call: Call, email: String, body: JSONObject): Mail =
        mails.firstOrNull { it.owner == email && it.folder == body.optString("folder") && it.uid == body.optLong("uid") }
            ?: call.fail(404, "Message not found.")

    route("POST", "/api/member/mail") { call ->
        val email = call.requireMember()
        if (call.header("Content-Type").orEmpty().startsWith("multipart/")) {
            val metadata = JSONObject(call.field("metadata") ?: call.fail(400, "Missing metadata."))
            checkPassword(call, email, metadata.optString("password"))
            val entries = (metadata.optString("to") + "," + metadata.optString("cc")).split(",").map { it.trim() }.filter { it.isNotEmpty() }
            if (entries.isEmpty()) call.fail(400, "Add a recipient.")
            val (valid, rejected) = entries.partition { it.matches(Regex("[^@\\s]+@[^@\\s]+")) }
            val recipients = valid.map { it.lowercase() }
            val files = call.parts().filter { it.name == "files" && it.filename != null }
            val messageId = "<${nextId()}@members.example>"
            val date = java.time.Instant.now().toString()
            val inReplyTo = metadata.optString("inReplyTo")
            val references = metadata.optString("references").let { if (inReplyTo in it.split(" ")) it else "$it $inReplyTo".trim() }
            fun file(owner: String, folder: String) = Mail(nextId(), owner, folder, email, metadata.optString("to"), metadata.optString("cc"),
                metadata.optString("subject"), metadata.optString("body"), messageId, references, date, files, folder == "Sent")
            mails += file(email, "Sent")
            recipients.filter { passwords.containsKey(it) }.distinct().forEach { mails += file(it, "Inbox") }
            call.send(200, JSONObject().put("ok", true).put("saved", true).put("rejected", JSONArray(rejected)))
            return@route
        }
        val body = call.json()
        checkPassword(call, email, body.optString("password"))
        when (body.optString("action")) {
            "list" -> {
                val folder = mails.filter { it.owner == email && it.folder == body.optString("folder") }.sortedByDescending { it.uid }
                call.send(200, JSONObject().put("total", folder.size).put("messages", JSONArray(folder.map {
                    JSONObject().put("uid", it.uid).put("subject", it.subject).put("from", it.from).put("date", it.date).put("seen", it.seen)
                })))
            }
            "read" -> {
                val mail = find(call, email, body).apply { seen = true }
                call.send(200, JSONObject().put("subject", mail.subject).put("from", mail.from).put("to", mail.to).put("cc", mail.cc)
                    .put("replyTo", "").put("date", mail.date).put("text", mail.text).put("messageId", mail.messageId)
                    .put("references", mail.references)
                    .put("attachments", JSONArray(mail.files.mapIndexed { index, part ->
                        JSONObject().put("index", index).put("filename", part.filename).put("size", part.bytes.size)
                            .put("contentType", part.contentType ?: "application/octet-stream")
                    })))
            }
            "attachment" -> {
                val part = find(call, email, body).files.getOrNull(body.optInt("index", -1)) ?: call.fail(404, "Attachment not found.")
                call.send(200, JSONObject().put("filename", part.filename).put("contentType", part.contentType ?: "application/octet-stream")
                    .put("base64", Base64.getEncoder().encodeToString(part.bytes)))
            }
            else -> call.fail(400, "Unknown action.")
        }
    }
}
