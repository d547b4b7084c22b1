/*
 * Shows one mail attachment as a row with its name, size and a download button, and runs the
 * download-then-save flow from that button. A tap fetches the attachment of the open message in
 * the current folder on the caller's scope, stores it in pendingAttachment, then opens the save
 * picker with a cleaned file name. Progress and errors go back through the caller's shared state
 * holders.
 */
package com.valvavio.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ColumnScope.AttachmentItemContent(
    scope: CoroutineScope,
    attachment: MailAttachment,
    saveAttachment: ManagedActivityResultLauncher<String, Uri?>,
    context: Context,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    folder: MutableState<String>,
    openedUid: MutableLongState,
    pendingAttachment: MutableState<DownloadedAttachment?>
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.padding(12.dp)
    ) {
        Icon(
            Icons.Outlined.AttachFile,
            contentDescription = null,
            tint = MailBlue
        )
        Spacer(Modifier.width(10.dp))
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                attachment.filename,
                fontSize = 13.sp
            )
            Text(
                "${attachment.size / 1024} KB",
                color = MailMuted,
                fontSize = 11.sp
            )
        }
        IconButton(
            {
                // Set before the coroutine starts, so the button is disabled at once and a second
                // tap cannot start a parallel download.
                busy.value = true
                error.value = ""
                scope.launch {
                    try {
                        val downloaded = PrivateMailApi.attachment(
                            folder.value,
                            openedUid.longValue,
                            attachment.index
                        )
                        // Stored before the picker opens, so the download stays available to
                        // whatever reads pendingAttachment after the picker returns.
                        pendingAttachment.value = downloaded
                        // Replace path separators and control characters in the suggested file name
                        safeLaunch(
                            saveAttachment,
                            context,
                            Regex("""[/\\\p{Cntrl}]""").replace(downloaded.filename, "_").take(180)
                                .ifBlank { "attachment" }
                        )
                    } catch (e: CancellationException) {
                        // Rethrown so a cancelled scope still stops the coroutine rather than
                        // showing up as a download error.
                        throw e
                    } catch (e: Exception) {
                        // Cleared so an earlier download is not left pending after a failed
                        // attempt.
                        pendingAttachment.value = null
                        error.value = e.message ?: "Download failed."
                    } finally {
                        // Runs on success, failure and cancellation, so the button is enabled
                        // again in every case.
                        busy.value = false
                    }
                }
            },
            enabled = !busy.value
        ) {
            Icon(Icons.Outlined.Download, contentDescription = null)
        }
    }
}
