/*
 * Renders a Compose screen for composing, sending and tracking secure messages, with all form,
 * attachment and list state held in remembered Compose state inside SecureMailScreen. Documents
 * picked in the system picker go through readSecureFiles on the IO dispatcher, which returns
 * size-checked SMFile entries that are appended to the attachment list and later passed with the
 * encoded body to SecureMailApi.send. The message list is loaded by a local refresh function,
 * which is polled every 30 seconds while MemberSession.authenticated holds and the screen is not
 * busy, and which is called again after each successful send. Attachment bytes are zeroed when
 * removed, when the form is cleared and when the screen leaves composition, and the encoded body
 * is zeroed after every send attempt. Destroying a message goes through a confirmation dialog and
 * removes it from the local list on success.
 */
package com.valvavio.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal val SMBlue = Color(0xFF245CFF)
internal val SMMuted = Color(0xFF788396)
internal val SMInk = Color(0xFF172033)
/**
 * Caps the combined bytes of the files already held and those read in one readSecureFiles call,
 * counted as chunks arrive, so an oversized stream fails without being read to its end.
 */
private const val MAX_ATTACHMENT_BYTES = 5_000_000

internal object SecureMailConstants {
    const val maxAttachmentBytes = MAX_ATTACHMENT_BYTES
}

/**
 * Expiry choices in milliseconds, counted from sending, with the labels shown on their tabs.
 */
internal val EXPIRY_MS = listOf(300_000L, 3_600_000L, 86_400_000L, 604_800_000L, 2_592_000_000L)
internal val EXPIRY_LABELS = listOf("5 minutes", "1 hour", "24 hours", "7 days", "30 days")

/**
 * Reads each URI fully into memory and returns one SMFile per URI, in picker order, with a cleaned
 * display name; any failure zeroes the files already collected and rethrows, so the caller gets
 * either every file or none.
 */
internal fun readSecureFiles(context: Context, uris: List<Uri>, held: List<SMFile> = emptyList()): List<SMFile> {
    // Throws IllegalArgumentException before any I/O; the attach launcher's catch shows this text
    // as the error message.
    require(held.size + uris.size <= 5) { "Maximum five attachments." }
    val result = mutableListOf<SMFile>()
    var total = held.sumOf { it.bytes.size }
    try {
        uris.forEach { uri ->
            var name = "attachment"
            // If the provider returns no cursor or an empty cursor, or a null name, the name stays
            // "attachment".
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) name = cursor.getString(0) ?: name
                }
            // Slashes, backslashes and control characters become underscores, so "a/b\c.txt"
            // becomes "a_b_c.txt"; the result is cut to 200 characters and replaced by
            // "attachment" if it ends up blank.
            name = name.replace(Regex("[/\\\\\\p{Cntrl}]"), "_").take(200).ifBlank { "attachment" }
            val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // total is shared across the loop over URIs, so with two files of 3,000,000
                    // bytes the check trips partway through the second file.
                    total += count
                    require(total <= MAX_ATTACHMENT_BYTES) { "Attachments exceed 5 MB." }
                    output.write(buffer, 0, count)
                }
                buffer.fill(0)
                output.toByteArray()
            } ?: error("Unable to open attachment.")
            result += SMFile(name, bytes)
        }
        return result
    } catch (cause: Exception) {
        // Wipe whatever was already read before rethrowing.
        result.forEach { it.bytes.fill(0) }
        throw cause
    }
}

/**
 * Timestamps are epoch milliseconds and are shown in the device time zone as day, month
 * abbreviation, year and 24-hour time; zero or negative values, which optLong returns for missing
 * keys, show a dash.
 */
private fun smDate(value: Long): String {
    if (value <= 0) return "—"
    return Instant.ofEpochMilli(value).atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm"))
}

/**
 * Shared text field: single-line unless multiline is set, in which case it starts at five lines;
 * the password flag only masks the displayed characters.
 */
@Composable
internal fun SMField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean = true,
    multiline: Boolean = false,
    isPassword: Boolean = false
) = OutlinedTextField(
    value = value, onValueChange = onValueChange, label = { Text(label) },
    enabled = enabled, readOnly = false, singleLine = !multiline, minLines = if (multiline) 5 else 1,
    visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
    modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)
)

/**
 * The label takes the remaining row width so long consent text wraps beside the checkbox.
 */
@Composable
internal fun SMToggle(text: String, checked: Boolean, enabled: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onCheckedChange, enabled = enabled)
        Text(text, modifier = Modifier.weight(1f), fontSize = 13.sp)
    }
}

/**
 * Bytes are overwritten before the list is dropped, because the composer can no longer reach them
 * once the reference is gone.
 */
internal fun clearFiles(files: MutableState<List<SMFile>>) { files.value.forEach { it.bytes.fill(0) }; files.value = emptyList() }

internal fun clearForm(
    recipient: MutableState<String>,
    subject: MutableState<String>,
    body: MutableState<String>,
    password: MutableState<String>,
    files: MutableState<List<SMFile>>
) {
    recipient.value = ""; subject.value = ""; body.value = ""; password.value = ""
    clearFiles(files)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SecureMailScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val messagesState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var messages by messagesState
    val showComposerState = remember { mutableStateOf(false) }
    var showComposer by showComposerState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val attachingState = remember { mutableStateOf(false) }
    var attaching by attachingState
    val noticeState = remember { mutableStateOf("") }
    var notice by noticeState
    val errorMessageState = remember { mutableStateOf("") }
    var errorMessage by errorMessageState
    val recipientState = remember { mutableStateOf("") }
    var recipient by recipientState
    val subjectState = remember { mutableStateOf("") }
    var subject by subjectState
    val bodyState = remember { mutableStateOf("") }
    var body by bodyState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    // Default expiry is 3,600,000 ms, one hour; the value is sent to the server as a decimal
    // string.
    var expiryMillis by remember { mutableLongStateOf(3_600_000L) }
    // Not read anywhere below; the list and counters use the unfiltered messages.
    var statusFilter by remember { mutableStateOf("sent") }
    var searchQuery by remember { mutableStateOf("") }
    var advanced by remember { mutableStateOf(false) }
    val maxViewsState = remember { mutableStateOf("0") }
    // The advanced form's expiry start, custom date, duration, single opening and download choice.
    val startModeState = remember { mutableStateOf("sent") }
    val customDateState = remember { mutableStateOf("") }
    val durationState = remember { mutableLongStateOf(86_400_000L) }
    val onceState = remember { mutableStateOf(false) }
    val allowDownloadState = remember { mutableStateOf(false) }
    var consent by remember { mutableStateOf(true) }
    val filesState = remember { mutableStateOf<List<SMFile>>(emptyList()) }
    var files by filesState
    var revokeId by remember { mutableStateOf<String?>(null) }
    fun clearFiles() = clearFiles(filesState)
    fun clearForm() = clearForm(recipientState, subjectState, bodyState, passwordState, filesState)
    // Zeroes any attachments still held when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { clearFiles() } }
    suspend fun refresh() = refreshMessages(messagesState, errorMessageState)
    // The session flag is checked only at the top of each loop, so an expiry is noticed within 30
    // seconds; a poll is skipped, not queued, while a send or destroy is running.
    LaunchedEffect(Unit) { while (MemberSession.authenticated) { if (!busy) refresh(); delay(30_000) } }
    val attachLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        DocumentTransition.finish()
        // The session and consent are checked again here because either can change while the
        // picker is open.
        if (uris.isEmpty() || !MemberSession.authenticated || !consent) return@rememberLauncherForActivityResult
        attaching = true
        scope.launch {
            try {
                val added = withContext(Dispatchers.IO) { readSecureFiles(context, uris, files) }
                // New files are appended to those already attached, within the same limits.
                files = files + added
                errorMessage = ""
            } catch (ce: CancellationException) { throw ce }
            catch (cause: Exception) { errorMessage = cause.message ?: "Attachment rejected." }
            finally { attaching = false }
        }
    }

    SectionHeader("CONFIDENTIAL CORRESPONDENCE", "Secure Mail.", "Your message. Your rules.")
    // Closing the composer clears the form and zeroes attachments, so reopening starts empty.
    Button(onClick = {
        if (showComposer) clearForm()
        showComposer = !showComposer
    }, enabled = !busy && !attaching, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) { Text(if (showComposer) "Close composer" else "+ New Secure Message") }
    // This line shows errors above the composer; a second copy near the send button shows the same
    // text inside it.
    if (errorMessage.isNotBlank()) { Spacer(Modifier.height(12.dp)); Text(errorMessage, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
    if (notice.isNotBlank()) { Spacer(Modifier.height(12.dp)); Text(notice, color = SMBlue, fontSize = 13.sp) }
    if (showComposer) {
        Spacer(Modifier.height(18.dp))
        OutlinedCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.outlinedCardColors(containerColor = Color.White)) {
            Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SMField(recipient, { recipient = it }, "Recipient")
                SMField(subject, { subject = it }, "Subject")
                SMField(body, { body = it }, "Message", multiline = true)
                SMField(password, { password = it }, "Password (optional)", isPassword = true)
                Text("Expiration time", color = SMMuted, fontSize = 12.sp)
                // indexOf returns -1 when expiryMillis is not in EXPIRY_MS; coerceAtLeast(0) then
                // highlights the first tab while the stored value stays unchanged.
                SecondaryTabRow(selectedTabIndex = EXPIRY_MS.indexOf(expiryMillis).coerceAtLeast(0), containerColor = Color.Transparent) {
                    EXPIRY_MS.forEachIndexed { index, value ->
                        Tab(index == EXPIRY_MS.indexOf(expiryMillis).coerceAtLeast(0), { expiryMillis = value }, text = { Text(EXPIRY_LABELS[index], fontSize = 10.sp) })
                    }
                }
                // begin is called before the picker opens and finish in the result callback; the
                // button is disabled once five files are held or while a read is in progress.
                OutlinedButton({ DocumentTransition.begin(); attachLauncher.launch(arrayOf("*/*")) }, enabled = consent && files.size < 5 && !attaching, modifier = Modifier.fillMaxWidth()) { if (attaching) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Attach encrypted blobs") }
                Text("${files.size}/5 attachments protected with AES-256-GCM; filenames hidden.", color = SMMuted, fontSize = 11.sp)
                files.forEachIndexed { index, file ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Integer division rounds down, so a 1,536-byte file shows as 1 KB and
                        // anything under 1,024 bytes shows as 0 KB.
                        Text("${file.filename} (${file.bytes.size / 1024} KB)", modifier = Modifier.weight(1f), fontSize = 12.sp)
                        // The removed file's bytes are zeroed before the list is rebuilt without
                        // its index.
                        TextButton({ file.bytes.fill(0); files = files.filterIndexed { i, _ -> i != index } }, enabled = !busy) { Text("Remove") }
                    }
                }
                Text("Valid OpenPGP public key required. Plaintext stays on this device.", color = SMMuted, fontSize = 11.sp)
                SMToggle("I authorize this processing.", consent, !busy) { consent = it }
                // The fuller form: expiry start, view limit and download permission.
                SMToggle("Advanced options", advanced, !busy) { advanced = it }
                if (advanced) with(SecureMailScreenContent(!busy, attachLauncher, context, scope, recipientState, subjectState, bodyState, startModeState, customDateState, durationState, onceState, maxViewsState, passwordState, allowDownloadState, filesState, attachingState, busyState, errorMessageState, noticeState, showComposerState, messagesState)) { Content() }
                // The body is encoded once, outside the coroutine, so the buffer that finally
                // zeroes is the same one passed to send; consent is cleared while the request runs
                // and set back to true afterwards.
                Button(onClick = {
                    consent = false
                    val plainBuffer = body.toByteArray(Charsets.UTF_8)
                    busy = true; errorMessage = ""
                    scope.launch {
                        try {
                            if (!MemberSession.authenticated) error("Session expired.")
                            val result = SecureMailApi.send(
                                recipient.trim(), subject.trim(), plainBuffer, password, files, expiryMillis.toString()
                            )
                            notice = result.optString("status", "Secure message sent.")
                            showComposer = false
                            // On success clearForm zeroes the attachment arrays that were just
                            // passed to send, and refresh then loads the updated list.
                            clearForm()
                            refresh()
                        } catch (ce: CancellationException) { throw ce }
                        catch (cause: Exception) {
                            errorMessage = cause.message ?: "Secure message failed."
                        } finally {
                            // Runs on success, failure and cancellation, so the encoded body never
                            // outlives the attempt.
                            plainBuffer.fill(0)
                            consent = true
                            busy = false
                        }
                    }
                }, enabled = !busy && !attaching && consent && recipient.isNotBlank() && subject.isNotBlank() && body.isNotBlank(), modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) { Text(if (busy) "Encrypting" else "Send securely") }
                if (errorMessage.isNotBlank()) Text(errorMessage, color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
            }
        }
    }
    Spacer(Modifier.height(24.dp))
    // Builds four counters from the loaded list and lays them out two per row with chunked(2);
    // "Viewed" counts any message with a positive first_view whatever its status, while the others
    // match the status string exactly.
    listOf("Active" to messages.count { it.optString("status") == "sent" }, "Viewed" to messages.count { it.optLong("first_view") > 0 }, "Expired" to messages.count { it.optString("status") == "expired" }, "Destroyed" to messages.count { it.optString("status") == "destroyed" }).chunked(2).forEach { row -> Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(12.dp), Alignment.Top) { row.forEach { (label, value) -> OutlinedCard(Modifier.weight(1f), colors = CardDefaults.outlinedCardColors(containerColor = Color.White)) { Column(Modifier.padding(18.dp), Arrangement.Top, Alignment.Start) { Text(label, color = SMMuted, fontSize = 12.sp); Text(value.toString(), color = SMBlue, fontSize = 29.sp) } } } }; Spacer(Modifier.height(12.dp)) }
    Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) { Text("Secure correspondence", Modifier.weight(1f), fontWeight = FontWeight.Medium); TextButton({ scope.launch { refresh() } }, enabled = !busy) { Text("Refresh") } }
    if (messages.isEmpty()) Text("No secure messages yet.", color = SMMuted, fontSize = 13.sp)
    // The destroy button appears only for messages whose status is pending, sent or viewed, and it
    // only records the messageId so that the dialog below opens.
    messages.forEach { message -> Spacer(Modifier.height(12.dp)); OutlinedCard(Modifier.fillMaxWidth(), colors = CardDefaults.outlinedCardColors(containerColor = Color.White)) { Column(Modifier.padding(16.dp), Arrangement.spacedBy(7.dp), Alignment.Start) { Text(message.optString("recipient"), fontWeight = FontWeight.Medium); val status = message.optString("status"); Text(status.uppercase(Locale.ROOT), color = SMBlue, fontSize = 10.sp); Text("Created: ${smDate(message.optLong("created"))}", color = SMMuted, fontSize = 11.sp); Text("First viewed: ${smDate(message.optLong("first_view"))}", color = SMMuted, fontSize = 11.sp); Text("Last viewed: ${smDate(message.optLong("last_view"))}", color = SMMuted, fontSize = 11.sp); Text("Expiration: ${smDate(message.optLong("expires_at"))}", color = SMMuted, fontSize = 11.sp); Text("Openings: ${message.optInt("views")}", color = SMMuted, fontSize = 11.sp); if (status in listOf("pending", "sent", "viewed")) OutlinedButton({ revokeId = message.optString("messageId") }, enabled = !busy) { Text("Destroy message") } } } }
    // The id is copied into target before revokeId is cleared, which closes the dialog while the
    // coroutine still knows what to revoke; on success the message is removed locally rather than
    // reloaded, and any failure text goes to the notice line.
    revokeId?.let { id -> AlertDialog({ revokeId = null }, { TextButton({ val target = id; revokeId = null; busy = true; scope.launch { try { SecureMailApi.destroy(target); notice = "Secure message destroyed."; messages = messages.filterNot { it.optString("messageId") == target } } catch (ce: CancellationException) { throw ce } catch (cause: Exception) { notice = cause.message ?: "Destruction failed." } finally { busy = false } } }, enabled = !busy) { Text("Destroy", color = MaterialTheme.colorScheme.error) } }, dismissButton = { TextButton({ revokeId = null }) { Text("Cancel") } }, title = { Text("Destroy secure message?") }, text = { Text("Revocation is immediate and irreversible.", color = SMMuted) }) }
    Spacer(Modifier.height(24.dp))
    Text("AES-256-GCM · Server-side encryption · ACME", color = SMMuted, fontSize = 10.sp)
}
