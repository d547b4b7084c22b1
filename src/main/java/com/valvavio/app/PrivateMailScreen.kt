/*
 * Runs a private mailbox screen that lists a folder's messages, opens one, writes new messages,
 * replies and forwards with attachments, and saves received attachments to a file the user picks.
 * All screen state lives in remembered Compose variables, and the `when` block at the end picks
 * one view: the composer first, then an opened message, otherwise the folder list. Mail requests
 * go through PrivateMailApi in coroutines from one remembered scope, and a single `busy` flag
 * disables every control while one runs. Each file picker launch is preceded by
 * DocumentTransition.begin, and its result callback calls DocumentTransition.finish.
 */
package com.valvavio.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

internal val MailBlue = Color(0xFF245CFF)

internal val MailMuted = Color(0xFF788396)

/**
 * Shows a sender address with a coloured Verified badge for the tiers "blue", "silver" and "gold".
 * Any other tier, including an empty one, maps to null, so only the address is drawn.
 */
@Composable
fun VerifiedSender(address: String, tier: String) {
    val color = when(tier){"blue"->Color(0xFF2587E9);"silver"->Color(0xFFA5AFBF);"gold"->Color(0xFFD6A32C);else->null}
    // weight(1f, fill = false) lets a long address shrink and ellipsize after two lines so the
    // badge stays visible, without stretching a short address across the row.
    Row(verticalAlignment=Alignment.CenterVertically){Text(address,modifier=Modifier.weight(1f,fill=false),fontSize=13.sp,maxLines=2,overflow=TextOverflow.Ellipsis);if(color!=null){Spacer(Modifier.width(5.dp));Icon(Icons.Outlined.Verified,"$tier verified member",Modifier.size(18.dp),color)}}
}

@Composable
fun PrivateMailScreen() {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // folder is the key of the LaunchedEffect below, so assigning it reloads the list.
    val folderState = remember { mutableStateOf("Inbox") }
    var folder by folderState
    val messagesState = remember { mutableStateOf<List<MailSummary>>(emptyList()) }
    var messages by messagesState
    // total is the count the server reports and can differ from messages.size; the list header
    // shows both.
    val totalState = remember { mutableIntStateOf(0) }
    var total by totalState
    var search by remember { mutableStateOf("") }
    // One flag for every request: it is set before each launch and cleared in that coroutine's
    // finally, and while it is true the fields, buttons and pickers are disabled.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    // Status notices, drawn in MailBlue rather than the error colour.
    val noticeState = remember { mutableStateOf("") }
    var notice by noticeState
    val openedState = remember { mutableStateOf<MailMessage?>(null) }
    var opened by openedState
    // Kept beside opened because the attachment download needs the uid. Both are set together only
    // after a message loads.
    val openedUidState = remember { mutableLongStateOf(0L) }
    var openedUid by openedUidState
    val composeState = remember { mutableStateOf(false) }
    var compose by composeState
    val toState = remember { mutableStateOf("") }
    var to by toState
    val ccState = remember { mutableStateOf("") }
    var cc by ccState
    val subjectState = remember { mutableStateOf("") }
    var subject by subjectState
    val bodyState = remember { mutableStateOf("") }
    var body by bodyState
    // Threading values for replies. newMessage, Forward and Cancel all leave them empty.
    val inReplyToState = remember { mutableStateOf("") }
    var inReplyTo by inReplyToState
    val referencesState = remember { mutableStateOf("") }
    var references by referencesState
    var composeTitle by remember { mutableStateOf("New message") }
    val attachmentsState = remember { mutableStateOf<List<OutgoingMailFile>>(emptyList()) }
    var attachments by attachmentsState
    // -1 means no attachment is marked for removal. Otherwise it is the index in attachments
    // awaiting a second tap.
    var selectedAttachment by remember { mutableIntStateOf(-1) }
    // -1 while no upload runs, otherwise the percent of the attachments sent.
    val uploadProgress = remember { mutableIntStateOf(-1) }
    val totalUploadBytes = attachments.sumOf { it.bytes.size.toLong() }
    // uris is empty when the picker is cancelled. Files are read only if the composer is still
    // open and idle when the result arrives.
    val pickMailFiles = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        DocumentTransition.finish()
        // Files are only accepted while the composer is open and idle.
        if (uris.isNotEmpty() && !busy && compose) {
            busy = true
            error = ""
            // The list is captured before launching, and the new files are appended to that
            // snapshot.
            val current = attachments
            scope.launch { addPickedMailFiles(current, uris, context, attachmentsState, errorState, busyState) }
        }
    }
    // Holds downloaded bytes between the download and the create-document result that writes them.
    var downloadedAttachment by remember { mutableStateOf<DownloadedAttachment?>(null) }
    val exportAttachment = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        DocumentTransition.finish()
        val attachment = downloadedAttachment
        // Cleared before the uri check, so a cancelled save drops the bytes and a later result
        // cannot write them again.
        downloadedAttachment = null
        if (uri != null && attachment != null) {
            busy = true
            scope.launch { saveAttachment(context, uri, attachment, noticeState, errorState, busyState) }
        }
    }

    // Empties the list and total before the request, so a failed load shows an empty folder with
    // the error instead of the previous folder's messages. It is called by the folder effect, the
    // refresh button and, through sendMail, after a send while Sent is open.
    suspend fun refresh() = refreshMail(busyState, errorState, messagesState, totalState, folderState)

    // Resets every composer field and both notices, then opens the composer.
    fun newMessage() {
        attachments = emptyList()
        selectedAttachment = -1
        to = ""
        cc = ""
        subject = ""
        body = ""
        inReplyTo = ""
        references = ""
        composeTitle = "New message"
        error = ""
        notice = ""
        compose = true
    }

    // mode is the button label "Reply", "Reply all" or "Forward". Any other value is handled like
    // "Reply" except for the title.
    fun respond(mode: String, message: MailMessage) {
        attachments = emptyList()
        selectedAttachment = -1
        val ownAddress = MemberSession.email.orEmpty()
        // Uses the Reply-To header when it is not blank, otherwise the From header.
        val primary = message.replyTo.ifBlank { message.from }.let(::extractMailAddresses)
        val candidates = if (mode == "Reply all") primary + extractMailAddresses(message.to) + extractMailAddresses(message.cc) else primary
        // Drops the member's own address and then duplicates, both case-insensitively, keeping the
        // first spelling. If extraction yields [a@x], then [A@x, me@y], for own address me@y,
        // Reply all gives To "a@x" and an empty Cc.
        val recipients = candidates.filter { !it.equals(ownAddress, true) }.distinctBy { it.lowercase() }
        // The first remaining address goes to To. Reply all puts the rest in Cc, and Forward
        // starts with no recipients.
        to = if (mode == "Forward") "" else recipients.firstOrNull().orEmpty()
        cc = if (mode == "Reply all") recipients.drop(1).joinToString(", ") else ""
        val prefix = if (mode == "Forward") "Fwd: " else "Re: "
        // The trimmed prefix is compared case-insensitively, so "RE: Hi" stays unchanged and "Hi"
        // becomes "Re: Hi". "Fw: Hi" does not match "Fwd:" and becomes "Fwd: Fw: Hi".
        subject = if (message.subject.startsWith(prefix.trim(), true)) message.subject else prefix + message.subject
        // Forward copies the From, Date and Subject headers above the original text. A reply
        // quotes every line of the text with "> ".
        body = if (mode == "Forward") "\n\n---------- Forwarded message ----------\nFrom: ${message.from}\nDate: ${message.date}\nSubject: ${message.subject}\n\n${message.text}" else "\n\nOn ${message.date}, ${message.from} wrote:\n" + message.text.lines().joinToString("\n") { "> $it" }
        // Applied after building the text, so an oversized quote loses its end. The limits match
        // what the Message and Subject fields accept.
        body = body.take(80_000)
        subject = subject.take(300)
        inReplyTo = if (mode == "Forward") "" else message.messageId
        // Adds the parent's id to its references, splits on whitespace, drops blanks and
        // duplicates, and keeps the last seven. For example, "<a> <b>" plus "<c>" gives "<a> <b>
        // <c>", and nine distinct ids keep the newest seven.
        references = if (mode == "Forward") "" else (message.references + " " + message.messageId).trim().split(Regex("\\s+")).filter { it.isNotBlank() }.distinct().takeLast(7).joinToString(" ")
        // An oversized reference chain falls back to the direct parent only.
        if (references.length > 2048) {
            references = inReplyTo
        }
        composeTitle = mode
        error = ""
        notice = ""
        compose = true
    }

    // Runs on first composition and on every folder change; Compose cancels a still-running effect
    // when the key changes. It closes any opened message and clears the search before reloading.
    LaunchedEffect(folder) {
        opened = null
        search = ""
        refresh()
    }
    SectionHeader("PRIVATE CORRESPONDENCE", "Private Mail.", "Your correspondence, on your terms.")

    if (error.isNotBlank()) {
        Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))
    }
    if (notice.isNotBlank()) {
        Text(notice, color = MailBlue, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))
    }
    if (busy) {
        ValvavioLoading(Modifier.fillMaxWidth())
        Spacer(Modifier.height(12.dp))
    }

    when {
        // The composer wins over an opened message. Cancel and send leave opened untouched, so the
        // screen returns to the message that was replied to.
        compose -> {
            Text(composeTitle, fontSize = 23.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(12.dp))
            Text("From: ${MemberSession.email.orEmpty()}", fontSize = 12.sp, color = MailMuted)
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(to, { to = it }, Modifier.fillMaxWidth(), label = { Text("To") }, enabled = !busy)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(cc, { cc = it }, Modifier.fillMaxWidth(), label = { Text("Cc") }, enabled = !busy)
            Spacer(Modifier.height(8.dp))
            // Subject input is capped at 300 characters and body input at 80,000, the same limits
            // respond applies.
            OutlinedTextField(subject, { subject = it.take(300) }, Modifier.fillMaxWidth(), label = { Text("Subject") }, enabled = !busy, singleLine = true)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                body, { body = it.take(80_000) }, Modifier.fillMaxWidth().heightIn(min = 200.dp),
                label = { Text("Message") }, enabled = !busy, minLines = 8,
            )
            Spacer(Modifier.height(16.dp))
            OutlinedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
                Column(Modifier.padding(14.dp)) {
                    attachments.forEachIndexed { index, attachment ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Sizes round up. 1,500 bytes shows (1500+1023)/1024 = 2 KB, 1,048,576
                            // bytes shows 1 MB, and an empty file shows 0 KB.
                            Text(
                                "${attachment.filename} · ${if (attachment.bytes.size < 1_048_576) "${(attachment.bytes.size + 1023) / 1024} KB" else "${(attachment.bytes.size + 1_048_575) / 1_048_576} MB"}",
                                Modifier.weight(1f),
                                fontSize = 12.sp,
                                color = MailMuted,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The first tap marks the file, the second removes it.
                            TextButton(
                                {
                                    // Removing an item shifts the later indices, so the mark is
                                    // reset to -1 instead of staying on a different file.
                                    if (selectedAttachment == index) {
                                        attachments = attachments.toMutableList().also { it.removeAt(index) }
                                        selectedAttachment = -1
                                    } else {
                                        selectedAttachment = index
                                    }
                                },
                                enabled = !busy,
                            ) {
                                Text(if (selectedAttachment == index) "Confirm" else "Remove")
                            }
                        }
                    }
                    if (attachments.isNotEmpty()) {
                        Text(
                            "Total attachments: ${if (totalUploadBytes < 1_048_576) "${(totalUploadBytes + 1023) / 1024} KB" else "${(totalUploadBytes + 1_048_575) / 1_048_576} MB"}",
                            fontSize = 12.sp,
                            color = MailMuted,
                        )
                    }
                    TextButton(
                        {
                            // The popup is begun before launching, and if launching throws, finish
                            // is called here because the result callback will never run.
                            DocumentTransition.begin()
                            runCatching { pickMailFiles.launch(arrayOf("*/*")) }.onFailure {
                                DocumentTransition.finish()
                                error = it.message ?: "Could not open the file picker."
                            }
                        },
                        enabled = !busy,
                    ) { Text("Attach files") }
                }
            }
            Spacer(Modifier.height(16.dp))
            // Sending needs a non-blank To and either a body or an attachment. Subject and Cc may
            // be empty.
            Button(
                {
                    busy = true
                    error = ""
                    selectedAttachment = -1
                    scope.launch {
                        sendMail(uploadProgress, toState, ccState, subjectState, bodyState, inReplyToState, referencesState, attachmentsState,
                            scope, busyState, noticeState, composeState, folderState, errorState, messagesState, totalState)
                    }
                },
                Modifier.fillMaxWidth(),
                enabled = !busy && to.isNotBlank() && (body.isNotBlank() || attachments.isNotEmpty()),
            ) { Text("Send") }
            // Discards the draft and closes the composer. It leaves notice and composeTitle as
            // they are; both are set again before the composer next opens.
            TextButton(
                {
                    compose = false; attachments = emptyList(); selectedAttachment = -1; error = ""
                    to = ""; cc = ""; subject = ""; body = ""; inReplyTo = ""; references = ""
                },
                enabled = !busy,
            ) { Text("Cancel") }
        }

        opened != null -> {
            val message = opened!!
            // Only closes the message. The folder list is not reloaded.
            TextButton({ opened = null; error = "" }, enabled = !busy) { Text("Back to $folder") }
            Text(
                message.subject.ifBlank { "(No subject)" },
                fontSize = 24.sp, fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(16.dp))
            VerifiedSender(message.from, message.senderTier)
            Text("To: ${extractMailAddresses(message.to).joinToString(", ")}", fontSize = 12.sp, color = MailMuted)
            if (message.cc.isNotBlank()) {
                Text("Cc: ${extractMailAddresses(message.cc).joinToString(", ")}", fontSize = 12.sp, color = MailMuted)
            }
            Text(message.date, fontSize = 11.sp, color = MailMuted)
            Spacer(Modifier.height(16.dp))
            HorizontalDivider()
            Spacer(Modifier.height(20.dp))
            Text(
                message.text.ifBlank { "No plain-text content." },
                fontSize = 15.sp, lineHeight = 24.sp,
            )
            Spacer(Modifier.height(24.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Each button fills the composer from this message through respond and switches to
                // it.
                TextButton({ respond("Reply", message) }, enabled = !busy) { Text("Reply") }
                TextButton({ respond("Reply all", message) }, enabled = !busy) { Text("Reply all") }
                TextButton({ respond("Forward", message) }, enabled = !busy) { Text("Forward") }
            }
            if (message.attachments.isNotEmpty()) {
                HorizontalDivider()
                Spacer(Modifier.height(16.dp))
                Text("Attachments (${message.attachments.size})", fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(12.dp))
                // it is the attachment summary here, passed unchanged to the download call.
                message.attachments.forEach {
                    OutlinedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "${it.filename} · ${if(it.size<1_048_576)"${(it.size+1023)/1024} KB" else "${(it.size+1_048_575)/1_048_576} MB"}",
                                Modifier.weight(1f),
                            )
                            TextButton(
                                {
                                    busy = true
                                    error = ""
                                    scope.launch {
                                        try {
                                            // Downloads with the current folder and the uid saved
                                            // when the message opened. It then asks for a target
                                            // file named after the attachment, and the bytes wait
                                            // in downloadedAttachment for that callback.
                                            downloadedAttachment = PrivateMailApi.attachment(folder, openedUid, it.index)
                                            DocumentTransition.begin()
                                            exportAttachment.launch(it.filename)
                                        } catch (e: CancellationException) {
                                            throw e
                                        } catch (e: Exception) {
                                            error = e.message ?: "Could not prepare the attachment."
                                        } finally {
                                            busy = false
                                        }
                                    }
                                },
                                enabled = !busy,
                            ) { Text("Save") }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
        }

        else -> {
            Button({ newMessage() }, Modifier.fillMaxWidth(), enabled = !busy) { Text("New message") }
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                search, { search = it }, Modifier.fillMaxWidth(),
                placeholder = { Text("Search") },
                leadingIcon = { Icon(Icons.Outlined.Search, null) },
                singleLine = true,
                shape = RoundedCornerShape(13.dp),
            )
            Spacer(Modifier.height(12.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Selecting a chip also clears the status notice, and the folder change triggers
                // the reload effect.
                listOf("Inbox", "Sent", "Archive").forEach {
                    FilterChip(
                        folder == it,
                        { folder = it; notice = "" },
                        { Text(it) }, enabled = !busy,
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${messages.size} of $total messages",
                    Modifier.weight(1f), fontSize = 12.sp, color = MailMuted,
                )
                // Runs refresh in the remembered scope for the folder currently selected.
                IconButton(
                    { scope.launch { refresh() } },
                    enabled = !busy,
                ) { Icon(Icons.Outlined.Refresh, "Refresh") }
            }
            // Filtering is local and case-insensitive over subject and sender. A blank search
            // matches every message because every string contains "".
            val visible = messages.filter {
                listOf(it.subject, it.from).joinToString(" ").contains(search, ignoreCase = true)
            }
            // The empty-state text appears only when nothing is loading and no error is shown.
            if (!busy && visible.isEmpty() && error.isBlank()) {
                Text(
                    if (search.isBlank()) "No messages in this folder." else "No matching messages.",
                    fontSize = 14.sp, color = MailMuted,
                )
            }
            visible.forEach {
                OutlinedCard(
                    Modifier.fillMaxWidth().clickable(enabled = !busy) {
                        busy = true
                        error = ""
                        scope.launch { openMessage(it, folderState, openedUidState, openedState, errorState, busyState) }
                    },
                    shape = RoundedCornerShape(13.dp),
                    colors = CardDefaults.outlinedCardColors(
                        containerColor = if (it.seen) Color.White else Color(0xFFF0F4FF),
                    ),
                ) {
                    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Outlined.Email, null,
                            Modifier.size(23.dp), tint = MailBlue,
                        )
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            VerifiedSender(it.from, it.senderTier)
                            Spacer(Modifier.height(5.dp))
                            Text(
                                it.subject.ifBlank { "(No subject)" },
                                fontSize = 15.sp,
                                fontWeight = if (it.seen) FontWeight.Normal else FontWeight.SemiBold,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Spacer(Modifier.height(5.dp))
                            // Shows only the first ten characters of the date string.
                            Text(it.date.take(10), fontSize = 11.sp, color = MailMuted)
                        }
                        Icon(Icons.Outlined.ChevronRight, null, tint = MailBlue)
                    }
                }
                Spacer(Modifier.height(9.dp))
            }
        }
    }
}
