/*
 * Renders the attachments section of a mail composer as a Compose column: a count and size
 * summary, a button that opens the file picker, one row per queued file with a remove button, and
 * a progress bar during an upload. Everything it shows is read from the state holders it is given,
 * so the view recomposes whenever the caller changes them. Removing a file assigns a new list
 * rather than changing the old one. While busyState is true, both the add and remove buttons are
 * disabled.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

internal class PrivateMailAttachmentsContent(
    private val outgoingBytes: Long,
    private val pickMailFiles: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val context: Context,
    private val outgoingFilesState: MutableState<List<OutgoingMailFile>>,
    private val busyState: MutableState<Boolean>,
    private val uploadProgressState: MutableIntState,
) {
    @Composable
    fun ColumnScope.Content() {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("Attachments", color = MailBlue, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(5.dp))
                    // The total comes from the outgoingBytes passed in, not from the list, and
                    // Locale.US keeps a dot as the decimal mark on every device, e.g. 3_500_000
                    // shows "3.50 / 25 MB".
                    Text(
                        "${outgoingFilesState.value.size}/20 files · ${"%.2f / 25 MB".format(Locale.US, outgoingBytes / 1_000_000.0)}",
                        color = MailMuted,
                        fontSize = 12.sp,
                    )
                    TextButton(onClick = { safeLaunch(pickMailFiles, context, arrayOf("*/*")) }, enabled = !busyState.value) { Text("Add attachment") }
                    outgoingFilesState.value.forEachIndexed { index, file ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(file.filename, maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 13.sp)
                                // Size uses decimal megabytes of the in-memory bytes, e.g.
                                // 1_250_000 bytes shows "1.25 MB".
                                Text("%.2f MB".format(Locale.US, file.bytes.size / 1_000_000.0), color = MailMuted, fontSize = 11.sp)
                            }
                            // Each row captures its own index, so removing index 1 from [a, b, c]
                            // leaves [a, c]. The new list triggers a recomposition.
                            IconButton(onClick = { outgoingFilesState.value = outgoingFilesState.value.filterIndexed { i, _ -> i != index } }, enabled = !busyState.value) { Icon(Icons.Default.Close, "Remove") }
                        }
                    }
                    // A negative progress value means no upload is running, and the bar is hidden.
                    if (uploadProgressState.intValue >= 0) {
                        Spacer(Modifier.height(12.dp))
                        // The percent is divided by 100 to give the 0 to 1 fraction the indicator
                        // expects, e.g. 45 becomes 0.45.
                        LinearProgressIndicator(progress = { uploadProgressState.intValue / 100f }, modifier = Modifier.fillMaxWidth(), color = MailBlue)
                        Spacer(Modifier.height(6.dp))
                        // At 100 the upload itself is done, so the text shows the sending stage
                        // instead.
                        Text(
                            if (uploadProgressState.intValue == 100) "Processing and sending email…" else "Uploading ${uploadProgressState.intValue}%",
                            color = MailMuted,
                            fontSize = 12.sp,
                        )
                    }
                }
    }
}
