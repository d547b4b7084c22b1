/*
 * Checks a secure-message form kept in Compose state, sends it through SecureMailApi.send and
 * reports the outcome. Each failed require throws an exception whose message becomes the error
 * text. After validation, attachments are built on Dispatchers.IO and the request JSON is sent.
 * Accepted deliveries are then counted, the form is cleared, compose is closed and the list is
 * refreshed. The finally block always resets busy, and cancellation is rethrown.
 */
package com.valvavio.app

import android.util.Patterns
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.io.IOException
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun sendSecureMail(
    recipients: MutableState<String>,
    subject: MutableState<String>,
    body: MutableState<String>,
    password: MutableState<String>,
    duration: MutableLongState,
    startMode: MutableState<String>,
    customDate: MutableState<String>,
    allowDownload: MutableState<Boolean>,
    destroyAfterRead: MutableState<Boolean>,
    maxViews: MutableState<String>,
    files: MutableState<List<SMFile>>,
    notice: MutableState<String>,
    error: MutableState<String>,
    messages: MutableState<List<JSONObject>>,
    compose: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    try {
        val validRecipients = recipients.value.split(',').map(String::trim)
            .filter(String::isNotEmpty).distinct()
        require(validRecipients.size in 1..5) { "Enter one to five recipients." }
        require(validRecipients.all { it.length <= 254 && Patterns.EMAIL_ADDRESS.matcher(it).matches() }) {
            "Invalid recipient address."
        }
        require(body.value.isNotBlank() || files.value.isNotEmpty()) { "Message is empty." }
        // An empty password is allowed; any other password needs at least 8 characters.
        require(password.value.isEmpty() || password.value.length >= 8) {
            "Password must contain 8 characters."
        }
        // destroyAfterRead forces a limit of 1 and ignores maxViews; otherwise non-numeric text
        // throws with "Invalid viewing limit."
        val accessLimit = if (destroyAfterRead.value) 1 else maxViews.value.toIntOrNull()
            ?: throw IllegalStateException("Invalid viewing limit.")
        require(accessLimit in 0..100) { "Viewing limit must be 0 to 100." }
        // The STRICT resolver with "uuuu" rejects impossible calendar dates instead of adjusting
        // them. The entered time is read in the device's zone, and 0 is sent when the mode is not
        // absolute.
        val absoluteExpiry = if (startMode.value == "absolute") LocalDateTime
            .parse(customDate.value, DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm")
                .withResolverStyle(ResolverStyle.STRICT))
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() else 0L
        // && binds tighter than ||, so an absolute expiry must be in the future and no more than
        // 2,592,000,000 ms (30 × 86,400,000, that is 30 days) ahead.
        require(startMode.value != "absolute" || absoluteExpiry > System.currentTimeMillis() &&
            absoluteExpiry <= System.currentTimeMillis() + 2_592_000_000L) {
            "Choose a future time within 30 days."
        }
        val attachmentsJson = withContext(Dispatchers.IO) { attachments(files.value) }
        val response = SecureMailApi.send(JSONObject()
            .put("recipients", JSONArray(validRecipients))
            .put("subject", subject.value)
            .put("body", body.value)
            .put("password", password.value)
            .put("duration", duration.longValue)
            .put("startMode", startMode.value)
            .put("absoluteExpiry", absoluteExpiry)
            .put("maxViews", accessLimit)
            .put("allowDownload", allowDownload.value)
            .put("destroyAfterRead", destroyAfterRead.value)
            .put("attachments", attachmentsJson))
        // A missing deliveries array counts as zero accepted and zero failed.
        val results = response.optJSONArray("deliveries") ?: JSONArray()
        var accepted = 0
        for (index in 0 until results.length()) {
            // Only a status of exactly "sent" counts as accepted, and every other entry counts as
            // failed.
            if (results.optJSONObject(index)?.optString("status") == "sent") accepted += 1
        }
        notice.value = "$accepted notification(s) accepted. ${results.length() - accepted} failed."
        clearForm(recipients, subject, body, password, files)
        compose.value = false
        refreshMessages(messages, error)
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so it is not reported as a send error.
        throw cancellation
    } catch (cause: Exception) {
        error.value = if (cause is IOException) {
            "Connection interrupted. Check message history before retrying."
        } else cause.message ?: "Unable to send."
    } finally { busy.value = false }
}
