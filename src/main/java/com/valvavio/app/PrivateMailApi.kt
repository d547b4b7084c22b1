/*
 * Collects valid addresses from the "value" array of a JSON reply. Text that cannot be parsed
 * falls back to a regex scan.
 */
package com.valvavio.app

import org.json.JSONArray
import org.json.JSONObject
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

fun extractMailAddresses(value: String): List<String> {
    val pattern = Regex("[A-Za-z0-9.!#\$%&'*+/=?^_`{|}~-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    val values = try {
        val array = JSONObject(value).optJSONArray("value") ?: JSONArray()
        buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index)
                val emailAddress = item?.optString("address").orEmpty()
                if (emailAddress.matches(pattern)) add(emailAddress)
            }
        }
    } catch (_: Exception) {
        pattern.findAll(value).map { it.value }.toList()
    }
    // Drops case-only duplicates and keeps the first spelling.
    return values
        .distinctBy { it.lowercase() }
}

/*
 * Wraps a member mail service in suspend functions that run on the IO dispatcher. list, read and
 * attachment go through call, which adds the action name and the session's mail password to a JSON
 * object, posts it, and returns the parsed reply or throws with the server's error text. Their
 * replies are mapped into MailFolder, MailMessage and DownloadedAttachment values, with defaults
 * for absent fields. send takes its own path: a multipart form of JSON metadata plus attachment
 * parts, sent through ValvavioServices while reporting upload percent.
 */
object PrivateMailApi {
    /**
     * The passed object is changed in place, and any existing "action" or "password" keys are
     * overwritten.
     */
    internal suspend fun call(action: String, extra: JSONObject = JSONObject()):JSONObject = withContext(Dispatchers.IO){
        val password = MemberSession.passwordForMail() ?: throw IllegalStateException("Please sign in again.")
        extra.put("action", action)
        extra.put("password", password)
        val body = extra.toString()
        // The limit counts UTF-8 bytes rather than characters, so non-ASCII text reaches it
        // sooner.
        require(body.toByteArray(Charsets.UTF_8).size <= 150_000) { "Message exceeds server request limit." }
        val request = Request.Builder().url("https://members.example/api/member/mail")
            .header("Origin", "https://members.example")
            .header("Accept", "application/json")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        ValvavioApi.client.newCall(request).execute().use { response ->
            val raw = response.body?.string() ?: "{}"
            // A missing body parses as an empty object, while a body that is not JSON is reported
            // as unavailable even when the status is successful.
            val json = try { JSONObject(raw) } catch (_: Exception) { throw IllegalStateException("Mail service unavailable.") }
            // On an error status the server's "error" field becomes the exception message, with a
            // generic fallback.
            if (!response.isSuccessful) throw IllegalStateException(json.optString("error", "Mail operation failed."))
            json
        }
    }

    suspend fun list(folder: String): MailFolder {
        // Any other folder name throws IllegalArgumentException before a request is made.
        require(folder in listOf("Inbox", "Sent", "Archive"))
        val json = call("list", JSONObject().put("folder", folder))
        val array = json.optJSONArray("messages") ?: JSONArray()
        val messages = mutableListOf<MailSummary>()
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            // Absent fields fall back to uid 0, empty strings, seen false and tier "none".
            messages.add(MailSummary(item.optLong("uid"), item.optString("subject"), item.optString("from"), item.optString("date"), item.optBoolean("seen"), item.optString("senderTier", "none")))
        }
        // When the reply has no "total", the count of parsed summaries is used instead.
        return MailFolder(messages, json.optInt("total", messages.size))
    }

    suspend fun read(folder: String, uid: Long): MailMessage {
        val json = call("read", JSONObject().put("folder", folder).put("uid", uid))
        val array = json.optJSONArray("attachments") ?: JSONArray()
        val attachments = mutableListOf<MailAttachment>()
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            attachments.add(MailAttachment(item.optInt("index"), item.optString("filename", "attachment"), item.optLong("size"), item.optString("contentType", "application/octet-stream")))
        }
        return MailMessage(json.optString("subject"), json.optString("from"), json.optString("to"), json.optString("cc"), json.optString("replyTo"), json.optString("date"), json.optString("text"), json.optString("messageId"), json.optString("references"), json.optString("senderTier", "none"), attachments)
    }

    suspend fun send(
        to: String,
        cc: String,
        subject: String,
        body: String,
        inReplyTo: String = "",
        references: String = "",
        files: List<OutgoingMailFile> = emptyList(),
        progress: (Int) -> Unit = {}
    ): MailSendResult = withContext(Dispatchers.IO) {
        // These checks run before the password lookup, so oversized or empty messages fail without
        // any network call.
        require(files.size <= MAX_ATTACHMENTS) { "Maximum 20 attachments." }
        require(files.sumOf { it.bytes.size.toLong() } <= 25_000_000L) { "Total attachments cannot exceed 25 MB." }
        require(body.isNotBlank() || files.isNotEmpty()) { "Write a message or attach a file." }
        val password = MemberSession.passwordForMail() ?: throw IllegalStateException("Please sign in again.")
        val metadata = JSONObject()
            .put("action", "send")
            .put("password", password)
            .put("to", to.trim()).put("cc", cc.trim())
            .put("subject", subject).put("body", body)
            .put("inReplyTo", inReplyTo).put("references", references).toString()
        require(metadata.toByteArray(Charsets.UTF_8).size <= 150_000) { "Message exceeds server request limit." }
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("metadata", metadata)
        val mediaType = Regex("[A-Za-z0-9.+-]+/[A-Za-z0-9.+-]+")
        files.forEach {
            // Only a bare type/subtype passes, so a value with parameters such as "text/plain;
            // charset=utf-8" is sent as application/octet-stream.
            val type = it.contentType.takeIf(mediaType::matches) ?: "application/octet-stream"
            multipart.addFormDataPart("files", it.filename, it.bytes.toRequestBody(type.toMediaType()))
        }
        val built = multipart.build()
        // Wraps the multipart body to report upload progress in percent.
        val requestBody = object : RequestBody() {
            override fun contentType() = built.contentType()
            override fun contentLength() = built.contentLength()
            // Marked one-shot because progress is reported while writing, so OkHttp does not write
            // the body a second time.
            override fun isOneShot() = true
            override fun writeTo(sink: BufferedSink) {
                val total = contentLength()
                var completed = 0L
                var lastPercent = -1
                val countingSink = object : ForwardingSink(sink) {
                    override fun write(source: Buffer, byteCount: Long) {
                        super.write(source, byteCount)
                        completed += byteCount
                        if (total > 0) {
                            // For a 2,000,000-byte body, 500,000 written bytes give 25; the
                            // callback fires only when the whole percent changes, on the thread
                            // writing the body.
                            val percent = (completed * 100 / total).toInt().coerceIn(0, 100)
                            if (percent != lastPercent) {
                                lastPercent = percent
                                progress(percent)
                            }
                        }
                    }
                }.buffer()
                built.writeTo(countingSink)
                // The buffered wrapper holds bytes until flushed, so without this the tail would
                // not reach the network sink or be counted.
                countingSink.flush()
                // Reported unconditionally, so 100 can arrive twice, and it also covers a body
                // whose length is unknown.
                progress(100)
            }
        }
        val request = ValvavioServices.request("/api/member/mail").header("Accept", "application/json").post(requestBody).build()
        val json = ValvavioServices.execute(request, true)
        // A missing or false "ok" field counts as failure, whatever else the reply holds.
        if (!json.optBoolean("ok")) throw IllegalStateException("Sending failed.")
        val rejected = json.optJSONArray("rejected")
        MailSendResult(
            json.optBoolean("saved"),
            buildList { for (index in 0 until (rejected?.length() ?: 0)) add(rejected?.optString(index).orEmpty()) }
        )
    }

    suspend fun attachment(folder: String, uid: Long, index: Int):DownloadedAttachment = withContext(Dispatchers.IO){
        val json=call("attachment", JSONObject().put("folder",folder).put("uid",uid).put("index",index))
        // getString throws when the reply lacks "base64".
        val raw=json.getString("base64")
        // Base64 length of a 25 MB payload
        require(raw.length <= 33_333_336) { "Attachment exceeds download limit." }
        DownloadedAttachment(json.optString("filename","attachment"), json.optString("contentType","application/octet-stream"), Base64.decode(raw, Base64.DEFAULT))
    }
}
