/*
 * Builds a Compose screen that loads the user's files and existing share records, lets the user
 * pick one file, enter a title and a start and end time, and posts a share request whose returned
 * URL can be sent through the system share sheet. Every network step runs through the local task
 * helper, which sets the busy flag, clears the notice and turns any thrown exception into notice
 * text. Successful creates and revokes both finish by calling refresh, so both lists reload.
 * Revoking waits for a confirmation dialog that is driven by revokeId.
 */
package com.valvavio.app

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.IOException
import java.time.LocalDateTime

// Lays out the delivery form, the share link and the delivery history.
@Composable
fun LiveDeliveryScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val files = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val shares = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val selectedId = remember { mutableStateOf("") }
    val title = remember { mutableStateOf("") }
    // The start defaults to ten minutes from now with seconds and nanos zeroed.
    // LocalDateTime.toString then omits the seconds, giving text such as yyyy-MM-ddTHH:mm, and
    // LocalDateTime.parse accepts that form back.
    val startsAt = remember { mutableStateOf(LocalDateTime.now().plusMinutes(10).withSecond(0).withNano(0).toString()) }
    val endsAt = remember { mutableStateOf(LocalDateTime.now().plusDays(1).withSecond(0).withNano(0).toString()) }
    val link = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // A non-blank id opens the revoke confirmation dialog, and a blank value keeps it closed.
    val revokeId = remember { mutableStateOf("") }

    // Runs a step in the background while the screen is busy; a failure is shown as the notice.
    fun task(block: suspend () -> Unit) {
        scope.launch {
            busy.value = true
            notice.value = ""
            try {
                block()
            } catch (e: Exception) {
                // This catches the IllegalArgumentException from require, the IOException for a
                // missing file, date parse errors and network failures alike, and shows only their
                // message.
                notice.value = e.message.orEmpty()
            } finally {
                busy.value = false
            }
        }
    }
    // Files load before shares, so if the files request throws, the shares list is not reloaded
    // either.
    suspend fun refresh() { files.value = getJsonList(FILES_PATH); shares.value = getJsonList(SHARE_PATH) }
    // The Unit key runs this load once, when the screen enters composition.
    LaunchedEffect(Unit) { task { refresh() } }

    SectionHeader("SECURE DELIVERY", "Delivered privately.", "Private files. On your terms.")
    if (busy.value) ValvavioLoading(Modifier.fillMaxWidth())
    Text("Choose a file", fontWeight = FontWeight.Medium)
    files.value.forEach { file ->
        Row {
            RadioButton(selected = selectedId.value == file.optString("id"), enabled = !busy.value, onClick = { selectedId.value = file.optString("id") })
            Text(file.optString("name"), modifier = Modifier.padding(top = 12.dp))
        }
    }
    OutlinedTextField(title.value, { title.value = it }, label = { Text("Delivery title") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    Spacer(Modifier.height(10.dp))
    OutlinedTextField(startsAt.value, { startsAt.value = it }, label = { Text("Starts at") }, supportingText = { Text("yyyy-MM-ddTHH:mm:ss") }, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(endsAt.value, { endsAt.value = it }, label = { Text("Ends at") }, supportingText = { Text("yyyy-MM-ddTHH:mm:ss") }, modifier = Modifier.fillMaxWidth())
    Spacer(Modifier.height(12.dp))
    Text("Anyone with the valid link can access the file during the selected period.", fontSize = 12.sp)
    Button(
        onClick = { task {
            // Both times are read as UTC wall-clock values and sent as epoch seconds. For example,
            // a start of 10:00 and an end of 09:00 on the same day give expires < available, so
            // the require below fails with its message.
            val available = java.time.LocalDateTime.parse(startsAt.value).toEpochSecond(java.time.ZoneOffset.UTC)
            val expires = java.time.LocalDateTime.parse(endsAt.value).toEpochSecond(java.time.ZoneOffset.UTC)
            require(expires > available) { "The end time must be after the start time." }
            // The button is already disabled while no file is selected, but the task re-checks the
            // state it reads when it runs.
            val fileId = selectedId.value.ifBlank { throw IOException("Choose a file to deliver.") }
            require(title.value.isNotBlank()) { "Add a delivery title." }
            // The share URL is read from the response. If that key is absent, optString yields an
            // empty string and the link card stays hidden.
            val response = postJson(SHARE_PATH, JSONObject().put("fileId", fileId).put("title", title.value.trim()).put("notes", "").put("availableAt", available).put("expiresAt", expires))
            link.value = response.optString("shareUrl")
            notice.value = "Private delivery link ready."
            refresh()
        } },
        enabled = !busy.value && selectedId.value.isNotBlank() && title.value.isNotBlank(),
        modifier = Modifier.fillMaxWidth()
    ) { Text("Create delivery link") }
    // The card appears only after a successful create, and it is hidden again by a revoke.
    if (link.value.isNotBlank()) OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text("Your private delivery link")
            Text(link.value, fontSize = 11.sp)
            // ACTION_SEND with plain text wrapped in a chooser lets the user pick the receiving
            // app each time.
            Button({ context.startActivity(Intent.createChooser(android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain").putExtra(android.content.Intent.EXTRA_TEXT, link.value), "Share privately")) }) { Text("Share with selected apps", maxLines = 1) }
        }
    }
    val info = notice.value
    if (info.isNotBlank()) Text(info, color = VaultBlue, fontSize = 13.sp)
    Spacer(Modifier.height(20.dp))
    Text("Delivery history", fontSize = 22.sp)
    shares.value.forEach { share ->
        val now = System.currentTimeMillis()
        // optLong gives 0 for a missing field, and in this comparison these values are treated as
        // epoch milliseconds against currentTimeMillis.
        val available = share.optLong("available")
        val expires = share.optLong("expires")
        // The expired check comes first, so a share with a missing expires value of 0 always shows
        // as Expired.
        val status = when { now >= expires -> "Expired"; now < available -> "Scheduled"; else -> "Available" }
        OutlinedCard(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
            Column(Modifier.padding(14.dp)) {
                Text(status)
                Text(share.optString("title"), maxLines = 2)
                Text("Expires: ${formatInstant(expires)}")
                Text("Opens: ${share.optInt("downloads")}")
                Button({ revokeId.value = share.optString("id") }, enabled = !busy.value) { Text("Revoke access", maxLines = 1) }
            }
        }
    }
    // The id is copied before revokeId is cleared, because the task block runs later and the
    // dialog must close at once. On success the shown link is cleared, whichever share was
    // revoked.
    if (revokeId.value.isNotBlank()) AlertDialog(onDismissRequest = { revokeId.value = "" }, title = { Text("Revoke delivery link") }, text = { Text("Anyone with the current link will no longer be able to access the file.") }, confirmButton = { Button({ val id = revokeId.value; revokeId.value = ""; task { patchJson("$SHARE_PATH/$id/revoke"); link.value = ""; refresh(); notice.value = "Delivery link revoked." } }) { Text("Revoke link") } }, dismissButton = { TextButton({ revokeId.value = "" }) { Text("Cancel") } })
}

/**
 * Used as the colour of the notice text.
 */
val VaultBlue = Color(0xFF245CFF)
