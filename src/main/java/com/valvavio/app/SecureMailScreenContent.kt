/*
 * Renders the form for composing a private, expiring message and writes every edit straight into
 * MutableState holders passed in by the caller, who owns that state and sees each change. Text
 * inputs are capped in length as they are typed, and radio groups store a fixed string code or
 * millisecond value rather than the label shown. The attach button opens a document picker through
 * the given launcher, while the send button sets busy, clears error and notice, and hands all
 * holders to sendSecureMail in a coroutine on the given scope.
 */
package com.valvavio.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Every field is a state handle or dependency shared with the caller; the class keeps no state of
 * its own, so two instances built from the same holders show and edit the same draft.
 */
internal class SecureMailScreenContent(
    private val enabled: Boolean,
    private val picker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val recipients: MutableState<String>,
    private val subject: MutableState<String>,
    private val body: MutableState<String>,
    private val startMode: MutableState<String>,
    private val customDate: MutableState<String>,
    private val duration: MutableLongState,
    private val once: MutableState<Boolean>,
    private val maxViews: MutableState<String>,
    private val password: MutableState<String>,
    private val allowDownload: MutableState<Boolean>,
    private val files: MutableState<List<SMFile>>,
    private val reading: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val notice: MutableState<String>,
    private val compose: MutableState<Boolean>,
    private val messages: MutableState<List<JSONObject>>,
) {
    /**
     * Declared as an extension on ColumnScope, so it can only be called from inside a Column's
     * content lambda; it lays out its own padded inner Column there.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(17.dp), verticalArrangement = Arrangement.spacedBy(13.dp)) {
            Text("New private correspondence", color = SMInk, fontWeight = FontWeight.Medium)
            // take(1300) truncates at input time, so a 1400-character paste keeps only its first
            // 1300 characters.
            SMField(recipients.value, { recipients.value = it.take(1300) }, "Recipients", enabled)
            Text("Up to five addresses, separated by commas.", color = SMMuted, fontSize = 11.sp)
            SMField(subject.value, { subject.value = it.take(300) }, "Private subject", enabled)
            SMField(body.value, { body.value = it.take(80000) }, "Private message", enabled, true)
            HorizontalDivider()
            Text("Expiration begins", color = SMBlue, fontWeight = FontWeight.Medium)
            // The first item of each pair is the code stored in startMode; the second is only the
            // visible label.
            listOf("sent" to "When sent", "first_view" to "After first view", "absolute" to "Custom date and time").forEach { (value, label) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(startMode.value == value, { startMode.value = value }, enabled = enabled)
                    Text(label, fontSize = 13.sp)
                }
            }
            // Choosing absolute hides the duration choices, but duration keeps its last value and
            // is still passed to sendSecureMail.
            if (startMode.value == "absolute") {
                SMField(customDate.value, { customDate.value = it.take(16) }, "YYYY-MM-DD HH:mm", enabled)
                Text("Local device time. Maximum 30 days.", color = SMMuted, fontSize = 11.sp)
            } else {
                Text("Destroy after", color = SMBlue, fontWeight = FontWeight.Medium)
                // Values are the milliseconds of EXPIRY_MS, each with its tab label.
                EXPIRY_MS.zip(EXPIRY_LABELS).forEach { (millis, label) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(duration.longValue == millis, { duration.longValue = millis }, enabled = enabled)
                        Text(label, fontSize = 13.sp)
                    }
                }
            }
            SMToggle("Destroy after first successful opening", once.value, enabled) { once.value = it }
            // With once on, the field shows 1 and is disabled while maxViews keeps its old text;
            // otherwise input keeps digits only, then the first three, so typing 12a34 stores 123.
            SMField(if (once.value) "1" else maxViews.value, { maxViews.value = it.filter(Char::isDigit).take(3) }, "Maximum openings (0 = unlimited)", enabled && !once.value)
            HorizontalDivider()
            Text("Privacy and access", color = SMBlue, fontWeight = FontWeight.Medium)
            SMField(password.value, { password.value = it.take(128) }, "Optional message password", enabled, isPassword = true)
            Text("Minimum 8 characters. Share separately.", color = SMMuted, fontSize = 11.sp)
            SMToggle("Allow attachment downloads", allowDownload.value, enabled) {
                allowDownload.value = it
                // Turning downloads off passes files to clearFiles, and the picker button below is
                // disabled until downloads are allowed again.
                if (!it) clearFiles(files)
            }
            OutlinedButton({ safeLaunch(picker, context, arrayOf("*/*")) }, enabled = enabled && allowDownload.value, modifier = Modifier.fillMaxWidth()) {
                if (reading.value) { CircularProgressIndicator(Modifier.size(17.dp), strokeWidth = 2.dp, color = SMBlue); Text("  Reading selected files") } else Text("Attach optional files")
            }
            // Integer division rounds down, so a 1500-byte file shows as 1 KB and a 500-byte file
            // as 0 KB.
            files.value.forEach { Text("${it.filename} · ${it.bytes.size / 1024} KB", fontSize = 12.sp) }
            if (files.value.isNotEmpty()) TextButton({ clearFiles(files) }, enabled = enabled) { Text("Remove attachments") }
            Text("Up to 5 files, 5 MB total. Disabling downloads prevents attachment delivery.", color = SMMuted, fontSize = 11.sp)
            Text("Previously copied content cannot be recalled.", color = SMMuted, fontSize = 11.sp)
            Button(
                {
                    // Ignore taps while a send or a file read is still running
                    if (!busy.value && !reading.value) {
                        busy.value = true
                        error.value = ""
                        notice.value = ""
                        // busy is handed to sendSecureMail together with error and notice; nothing
                        // in this class sets busy back to false, so the button stays in its
                        // encrypting state until that function does.
                        scope.launch {
                            sendSecureMail(recipients, subject, body, password, duration, startMode, customDate, allowDownload, once, maxViews, files, notice, error, messages, compose, busy)
                        }
                    }
                },
                enabled = enabled,
                modifier = Modifier.fillMaxWidth(),
            ) {
                if (busy.value) { CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = androidx.compose.ui.graphics.Color.White); Text("  Encrypting") } else Text("Encrypt and deliver")
            }
        }
    }
}
