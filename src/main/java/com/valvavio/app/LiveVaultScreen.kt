/*
 * Shows a private file vault screen built from one JSON summary: a storage card, folders, and a
 * filtered file list, with upload, download, rename, move and delete for files and create, rename
 * and delete for folders. Every server call goes through runTask with the same status states and
 * transfer counters, and each dialog action reloads the summary when it finishes. A single action
 * string decides which dialog is open. Buttons fill in target, name or destination and then set
 * action, and the dialog's OK button runs the matching VaultApi call. Uploads and downloads go
 * through the system document pickers. Transfer progress is read from two AtomicLong counters
 * every 200 ms while busy is true.
 */
package com.valvavio.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.time.ZoneId
import java.time.Instant
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.content.Intent
import java.io.IOException
import java.time.LocalDateTime
import java.util.concurrent.CancellationException

/**
 * Used as the colour of the notice text.
 */
internal val VaultBlue = Color(0xFF245CFF)

/**
 * Returns the objects of the array stored under key. A missing key gives an empty list, and
 * entries that are not objects are skipped because optJSONObject gives null for them.
 */
internal fun JSONObject.rows(key: String): List<JSONObject> {
    val array = optJSONArray(key) ?: return emptyList()
    return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
}

/**
 * Uses decimal units (powers of 1000) with two decimals, and Locale.US, so the separator is always
 * a point. For example, 1_500_000 gives "1.50 MB" and 999 gives "999 B". Zero and negative values
 * fall through to the plain byte form.
 */
internal fun vaultSize(n: Long): String = when {
    n >= 1_000_000_000_000 -> String.format(Locale.US, "%.2f TB", n / 1_000_000_000_000.0)
    n >= 1_000_000_000 -> String.format(Locale.US, "%.2f GB", n / 1_000_000_000.0)
    n >= 1_000_000 -> String.format(Locale.US, "%.2f MB", n / 1_000_000.0)
    n >= 1_000 -> String.format(Locale.US, "%.2f KB", n / 1_000.0)
    else -> "$n B"
}

@Composable
fun LiveVaultScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the latest vault summary; files, folders and storage are read from it again on each
    // recomposition.
    val data = remember { mutableStateOf(JSONObject()) }
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // An empty id means no folder is open. The same empty value also stands for the Private Vault
    // root as an upload or move destination.
    val folderId = remember { mutableStateOf("") }
    // The value "all" turns the category filter off.
    val category = remember { mutableStateOf("all") }
    val search = remember { mutableStateOf("") }
    // Holds the file inspected after picking until the upload dialog is confirmed or dismissed.
    val pending = remember { mutableStateOf<VaultUploadFile?>(null) }
    // Set by a file's Download button just before the save picker opens; the saver callback reads
    // it and clears it.
    val selectedFile = remember { mutableStateOf<JSONObject?>(null) }
    val quality = remember { mutableStateOf("") }
    val destination = remember { mutableStateOf("") }
    // Empty means no dialog. Otherwise it is one of upload, create-folder, rename-folder,
    // delete-folder, rename-file, move or delete-file.
    val action = remember { mutableStateOf("") }
    // The folder or file JSON that the rename, move or delete dialog acts on.
    val target = remember { mutableStateOf<JSONObject?>(null) }
    val name = remember { mutableStateOf("") }
    // These are plain AtomicLong objects, not Compose state, so updating them does not trigger
    // recomposition. The busy loop below copies their ratio into progress for that reason.
    val transferred = remember { AtomicLong(0L) }
    val transferTotal = remember { AtomicLong(0L) }
    val progress = remember { mutableFloatStateOf(0f) }
    val files = data.value.rows("files")
    val folders = data.value.rows("folders")
    val storage = data.value.optJSONObject("storage")

    // Loads the summary once when the screen enters composition.
    LaunchedEffect(Unit) {
        runTask(transferred, transferTotal, scope, busy, error, notice, progress, context) {
            data.value = VaultApi.overview()
        }
    }
    // Restarts whenever busy changes and loops only while it stays true. For example, 3_000_000 of
    // 12_000_000 bytes gives 0.25. A total of 0 leaves the bar at 0 instead of dividing by zero.
    LaunchedEffect(busy.value) {
        while (busy.value) {
            val total = transferTotal.get()
            progress.floatValue = if (total > 0) {
                (transferred.get().toDouble() / total).toFloat().coerceIn(0f, 1f)
            } else {
                0f
            }
            delay(200)
        }
    }
    // OpenDocument returns a null uri when the user cancels. The session is checked before the uri
    // is used. Defaults are set (original quality, the open folder as destination) before action
    // becomes "upload", so the dialog opens with pending already filled.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        DocumentTransition.finish()
        if (!MemberSession.authenticated) {
            error.value = "Session expired. Please unlock again."
            return@rememberLauncherForActivityResult
        }
        if (uri != null) runTask(transferred, transferTotal, scope, busy, error, notice, progress, context) {
            pending.value = VaultTransfer.inspect(context.contentResolver, uri)
            quality.value = "original"
            destination.value = folderId.value
            action.value = "upload"
        }
    }
    val saver = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        DocumentTransition.finish()
        // The selection is read and cleared before the session check, so a cancelled or rejected
        // save never leaves a stale file for the next download.
        val file = selectedFile.value
        selectedFile.value = null
        if (!MemberSession.authenticated) {
            error.value = "Session expired. Please unlock again."
            return@rememberLauncherForActivityResult
        }
        // The download runs only when both a destination uri and the remembered file exist.
        if (uri != null && file != null) runTask(transferred, transferTotal, scope, busy, error, notice, progress, context) {
            VaultTransfer.download(context.contentResolver, file, uri) { sent, total -> transferred.set(sent); transferTotal.set(total) }
            notice.value = "Encrypted file decrypted on this device and saved to your selected destination."
        }
    }

    SectionHeader("YOUR PERSONAL SPACE", "Private Vault.", "Your files. Your privacy. Your choice.")
    if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
    if (notice.value.isNotBlank()) Text(notice.value, color = VaultBlue)
    // The determinate bar appears only once a transfer total is known; other busy work shows the
    // generic loader. At 100% the label switches to "Processing...".
    if (busy.value) {
        if (transferTotal.get() > 0L) {
            LinearProgressIndicator(progress = { progress.floatValue }, modifier = Modifier.fillMaxWidth())
            Text(if (progress.floatValue >= 1f) "Processing..." else "${(progress.floatValue * 100).toInt()}%")
        } else {
            ValvavioLoading(Modifier.fillMaxWidth())
        }
        Spacer(Modifier.height(12.dp))
    }
    // The card is drawn only when the summary contains a storage object.
    storage?.let {
        OutlinedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.outlinedCardColors(containerColor = Color.White)) {
            Column(Modifier.padding(18.dp)) {
                Text("STORAGE OVERVIEW", color = VaultBlue, fontSize = 11.sp)
                Spacer(Modifier.height(10.dp))
                Text(vaultSize(it.optLong("used")), fontSize = 30.sp, fontWeight = FontWeight.Medium)
                Text("of ${vaultSize(it.optLong("quota"))}")
                Spacer(Modifier.height(12.dp))
                // The percentage is expected on a 0 to 100 scale, so 42.5 becomes 0.425. Values
                // are clamped, and a missing value gives 0.
                val storagePercent = remember(it) {
                    (it.optDouble("percentage", 0.0) / 100.0).toFloat().coerceIn(0f, 1f)
                }
                LinearProgressIndicator(
                    progress = { storagePercent },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(10.dp))
                Text("Available: ${vaultSize(it.optLong("remaining"))}", fontSize = 12.sp)
                Text("Space saved: ${vaultSize(it.optLong("saved"))}", fontSize = 12.sp)
            }
        }
    }
    Spacer(Modifier.height(16.dp))
    // Category chips are laid out in two rows; the first character is capitalised for the label,
    // so "documents" shows as "Documents".
    listOf(listOf("all", "documents"), listOf("photos", "videos", "other")).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            row.forEach {
                FilterChip(category.value == it, { category.value = it }, { Text(it.replaceFirstChar { c -> c.uppercase(Locale.ROOT) }) }, enabled = !busy.value)
            }
        }
    }
    OutlinedTextField(search.value, { search.value = it }, label = { Text("Search") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
    Spacer(Modifier.height(12.dp))
    // Accepts documents of any MIME type.
    Button(onClick = { picker.safeLaunch(context, arrayOf("*/*")) }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value) { Text("Upload") }
    // Clears the name so the new-folder dialog starts empty.
    OutlinedButton(onClick = { name.value = ""; action.value = "create-folder" }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value) { Text("New folder") }
    TextButton({
        runTask(transferred, transferTotal, scope, busy, error, notice, progress, context) {
            data.value = VaultApi.overview()
        }
    }, enabled = !busy.value) { Text("Refresh") }

    // Inside a folder, "All folders" also resets the category and search. The title falls back to
    // "Folder" when the open id is no longer in the folder list.
    if (folderId.value.isNotEmpty()) {
        TextButton({ folderId.value = ""; category.value = "all"; search.value = "" }) { Text("All folders") }
        Text(folders.firstOrNull { it.optString("id") == folderId.value }?.optString("name") ?: "Folder", fontSize = 22.sp)
    } else {
        Text("My folders", fontSize = 20.sp)
        folders.forEach { folder ->
            OutlinedCard(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Text(folder.optString("name"))
                Row {
                    // Opening a folder resets search and category so the list falls back to that
                    // folder's files only.
                    TextButton({ folderId.value = folder.optString("id"); search.value = ""; category.value = "all" }, enabled = !busy.value) { Text("Open") }
                    TextButton({ name.value = folder.optString("name"); target.value = folder; action.value = "rename-folder" }, enabled = !busy.value) { Text("Edit") }
                    TextButton({ target.value = folder; action.value = "delete-folder" }, enabled = !busy.value) { Text("Delete") }
                }
            }
        }
    }
    Spacer(Modifier.height(18.dp))
    Text("Your files", fontSize = 20.sp)
    // Without a search or category filter only the files of the open folder are listed.
    val visible = files.filter { file ->
        val fileFolder = if (file.isNull("folder_id")) "" else file.optString("folder_id")
        (search.value.isNotBlank() || category.value != "all" || fileFolder == folderId.value) &&
            (category.value == "all" || file.optString("category") == category.value) &&
            file.optString("name").contains(search.value, ignoreCase = true)
    }
    // The filter above maps a JSON null folder_id to "", so unfiled files match the root view. An
    // empty search matches every name because contains("") is true. The empty message is hidden
    // while a task is running.
    if (visible.isEmpty() && !busy.value) Text("No files to display.", fontSize = 13.sp)
    visible.forEach { file ->
        OutlinedCard(Modifier.fillMaxWidth().padding(vertical = 5.dp), shape = RoundedCornerShape(14.dp)) {
            Text(file.optString("name"), fontWeight = FontWeight.Medium)
            Text("${file.optString("file_format").uppercase(Locale.US)} · ${vaultSize(file.optLong("size_bytes"))} · ${file.optString("upload_option")}")
            // The fallback text is used only when the file has no folder_name field.
            Text("Vault path: ${file.optString("folder_name", "Unfiled")}")
            Row {
                // The file is stored before the save picker launches because the result arrives in
                // the saver callback; its name is offered as the suggested file name.
                TextButton({ selectedFile.value = file; saver.safeLaunch(context, file.optString("name", "vault-file")) }, enabled = !busy.value) { Text("Download") }
                TextButton({ name.value = file.optString("name"); target.value = file; action.value = "rename-file" }, enabled = !busy.value) { Text("Rename") }
                // Preselects the file's current folder, or the root for unfiled files, as the move
                // destination.
                TextButton({
                    target.value = file
                    destination.value = if (file.isNull("folder_id")) "" else file.optString("folder_id")
                    action.value = "move"
                }, enabled = !busy.value) { Text("Move") }
                TextButton({ target.value = file; action.value = "delete-file" }, enabled = !busy.value) { Text("Delete") }
            }
        }
    }

    // The action and target are captured here so the dialog's lambdas work on the values from this
    // composition, even after the state is cleared on confirm.
    if (action.value.isNotEmpty()) {
        val current = action.value
        val selected = target.value
        // Dismissing also drops pending, so an abandoned upload is not reused by a later dialog.
        AlertDialog(
            onDismissRequest = { action.value = ""; pending.value = null },
            title = { Text(when (current) { "upload" -> "Upload quality"; "rename-folder", "rename-file" -> "Rename"; "move" -> "Move file"; "create-folder" -> "New folder"; else -> "Confirm removal" }) },
            text = { Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                // Picks the dialog body by action. Name input is cut to 160 characters as the user
                // types.
                when (current) {
                    "delete-folder" -> Text("Files will return to Private Vault.")
                    "upload", "move" -> {
                        if (current == "upload") {
                            Text(pending.value?.name ?: "")
                            Text(vaultSize(pending.value?.bytes ?: 0L))
                            // Quality choices for uploads; the picker callback preselects
                            // "original".
                            listOf("original", "optimized").forEach { option ->
                                Row {
                                    RadioButton(quality.value == option, { quality.value = option })
                                    Column {
                                        Text(option.replaceFirstChar { it.uppercase(Locale.ROOT) })
                                        Text(
                                            if (option == "original") "Preserve every byte." else "Reduce size where possible. Quality may change.",
                                            fontSize = 12.sp
                                        )
                                    }
                                }
                            }
                        }
                        // The empty destination id stands for the Private Vault root; every folder
                        // is offered as well.
                        Text("Save to")
                        Row {
                            RadioButton(destination.value == "", { destination.value = "" })
                            Text("Private Vault")
                        }
                        folders.forEach { folder ->
                            Row {
                                RadioButton(destination.value == folder.optString("id"), { destination.value = folder.optString("id") })
                                Text(folder.optString("name"))
                            }
                        }
                    }
                    "rename-folder", "rename-file", "create-folder" ->
                        OutlinedTextField(name.value, { name.value = it.take(160) }, label = { Text("Name") })
                    else -> Text("Permanently delete this file?")
                }
            } },
            confirmButton = { TextButton(onClick = {
                val file = pending.value
                val id = selected?.optString("id").orEmpty()
                val newName = name.value.trim()
                action.value = ""
                pending.value = null
                runTask(transferred, transferTotal, scope, busy, error, notice, progress, context) {
                    // The file, id and trimmed name were read and the dialog state cleared before
                    // runTask, so the dialog closes at once and the task uses the captured values.
                    // An upload with no pending file calls nothing but still reloads.
                    when (current) {
                        "upload" -> if (file != null) VaultTransfer.upload(context.contentResolver, file, quality.value, destination.value.takeIf { it.isNotBlank() }) { sent, total -> transferred.set(sent); transferTotal.set(total) }
                        "create-folder" -> VaultApi.createFolder(newName)
                        "rename-folder" -> VaultApi.renameFolder(id, newName)
                        "delete-folder" -> VaultApi.deleteFolder(id)
                        "rename-file" -> VaultApi.renameFile(id, selected?.optString("name").orEmpty(), newName)
                        "move" -> VaultApi.moveFile(id, destination.value.takeIf { it.isNotBlank() })
                        else -> VaultApi.deleteFile(id)
                    }
                    // Reloads the summary after every dialog action so folders, files and storage
                    // reflect the change.
                    data.value = VaultApi.overview()
                }
            }) { Text("OK") } },
            dismissButton = { TextButton(onClick = { action.value = ""; pending.value = null }) { Text("Cancel") } }
        )
    }
}

/*
 * Wraps Compose state holders in small read and write helpers, and runs suspending vault work on a
 * coroutine scope. runTask ties them together. It checks and sets the shared busy flag, resets the
 * error, notice, progress and the done and total counters, then launches the task. Callers that
 * pass the same busy state therefore cannot overlap tasks. refresh fetches the vault overview and
 * stores it in the given state.
 */
private fun readOverview(state: MutableState<JSONObject?>): JSONObject? = state.value

fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun readNotice(state: MutableState<String>): String = state.value

private fun readError(state: MutableState<String>): String = state.value

fun readFilter(state: MutableState<String>): String = state.value

private fun readQuery(state: MutableState<String>): String = state.value

private fun readTitle(state: MutableState<String?>): String? = state.value

fun readUploadFile(state: MutableState<VaultUploadFile?>): VaultUploadFile? = state.value

private fun readDetail(state: MutableState<JSONObject?>): JSONObject? = state.value

fun readFolder(state: MutableState<String>): String = state.value

fun readPath(state: MutableState<String>): String = state.value

private fun readName(state: MutableState<String?>): String? = state.value

private fun readItem(state: MutableState<JSONObject?>): JSONObject? = state.value

fun readLabel(state: MutableState<String?>): String? = state.value

private fun readProgress(state: MutableFloatState): Float = state.floatValue

/**
 * If VaultApi.overview() throws, the exception propagates and the state is never set, so the
 * previous overview stays in the state.
 */
suspend fun refresh(state: MutableState<JSONObject>) {
    state.value = VaultApi.overview()
}

// Runs one vault task at a time; clears the error, notice and progress before it starts.
fun runTask(
    done: AtomicLong,
    total: AtomicLong,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    progress: MutableFloatState,
    context: Context,
    task: suspend () -> Unit,
) {
    // A call made while a task is running returns without launching anything, so that request is
    // dropped rather than queued.
    if (readBusy(busy)) return
    setBusy(busy, true)
    setVaultError(error, "")
    setVaultNotice(notice, "")
    done.set(0)
    total.set(0)
    setVaultProgress(progress, 0f)
    scope.launch {
        try {
            task()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels and is not recorded or shown
            // as an error.
            throw e
        } catch (e: Exception) {
            // Any other exception is recorded with the application context and its message shown,
            // falling back to the fixed text when the message is null.
            CrashDiagnostics.record(context.applicationContext, e, "Vault operation")
            setVaultError(error, e.message ?: "Operation failed.")
        } finally {
            // Runs whether the task returns, throws or is cancelled, so busy is cleared once the
            // body has started.
            setBusy(busy, false)
        }
    }
}

private fun applyQuery(s: String, state: MutableState<String>) {
    setVaultQuery(state, s)
}

/*
 * Builds a Compose screen that loads the user's files and existing share records, lets the user
 * pick one file, enter a title and a start and end time, and posts a share request whose returned
 * URL can be sent through the system share sheet. Every network step runs through the local task
 * helper, which sets the busy flag, clears the notice and turns any thrown exception into notice
 * text. Successful creates and revokes both finish by calling refresh, so both lists reload.
 * Revoking waits for a confirmation dialog that is driven by revokeId.
 */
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
    suspend fun refresh() = refreshDelivery(files, shares)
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
            // Both times are read in the device's zone and sent as epoch seconds. For example,
            // a start of 10:00 and an end of 09:00 on the same day give expires < available, so
            // the require below fails with its message.
            val available = LocalDateTime.parse(startsAt.value).atZone(ZoneId.systemDefault()).toEpochSecond()
            val expires = LocalDateTime.parse(endsAt.value).atZone(ZoneId.systemDefault()).toEpochSecond()
            require(expires > available) { "The end time must be after the start time." }
            // The button is already disabled while no file is selected, but the task re-checks the
            // state it reads when it runs.
            val fileId = selectedId.value.ifBlank { throw IOException("Choose a file to deliver.") }
            require(title.value.isNotBlank()) { "Add a delivery title." }
            // The share URL is read from the response. If that key is absent, optString yields an
            // empty string and the link card stays hidden.
            val response = ValvavioServices.post("/api/member/delivery", JSONObject().put("fileId", fileId).put("title", title.value.trim()).put("notes", "").put("availableAt", available).put("expiresAt", expires))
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
            Button({ context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link.value), "Share privately")) }) { Text("Share with selected apps", maxLines = 1) }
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
                Text("Expires: ${Instant.ofEpochMilli(expires).atZone(ZoneId.systemDefault()).toLocalDateTime()}")
                Text("Opens: ${share.optInt("downloads")}")
                Button({ revokeId.value = share.optString("id") }, enabled = !busy.value) { Text("Revoke access", maxLines = 1) }
            }
        }
    }
    // The id is copied before revokeId is cleared, because the task block runs later and the
    // dialog must close at once. On success the shown link is cleared, whichever share was
    // revoked.
    if (revokeId.value.isNotBlank()) AlertDialog(onDismissRequest = { revokeId.value = "" }, title = { Text("Revoke delivery link") }, text = { Text("Anyone with the current link will no longer be able to access the file.") }, confirmButton = { Button({ val id = revokeId.value; revokeId.value = ""; task { SecureDeliveryApi.revoke(id); link.value = ""; refresh(); notice.value = "Delivery link revoked." } }) { Text("Revoke link") } }, dismissButton = { TextButton({ revokeId.value = "" }) { Text("Cancel") } })
}

/*
 * Wraps reads and writes of Compose state holders for the delivery and vault screens, so callers
 * change these values only through one-line functions. refreshDelivery fills the file and share
 * list states from two API calls. runDeliveryTask runs suspend work like that behind a busy flag:
 * it clears the notice, launches the block, and routes any failure message back into the notice
 * state.
 */
// Small state readers and setters for the delivery and vault screens, a refresh routine for the
// delivery lists, and a launcher that runs a busy-flagged task and reports its failure.
private fun readDeliveryBusy(state: MutableState<Boolean>): Boolean = state.value
private fun setDeliveryBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Runs the two requests one after another. If the share listing throws, the files state already
 * holds the new rows, because it is assigned before the second request starts.
 */
private suspend fun refreshDelivery(files: MutableState<List<JSONObject>>, shares: MutableState<List<JSONObject>>) {
    setDeliveryFiles(files, VaultApi.overview().rows("files"))
    setDeliveryShares(shares, SecureDeliveryApi.list().rows("shares"))
}

/**
 * A call made while busy is true returns without launching, so a double tap runs block once. The
 * first call sets busy, and the second stops at the check until the finally clears the flag.
 */
private fun runDeliveryTask(scope: CoroutineScope, busy: MutableState<Boolean>, notice: MutableState<String>, block: suspend () -> Unit) {
    if (readDeliveryBusy(busy)) return
    setDeliveryBusy(busy, true)
    // Clears any earlier message before launch, so a notice shown afterwards comes from this run.
    setDeliveryNotice(notice, "")
    scope.launch {
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // An exception with a null message shows the fixed fallback text instead.
            setDeliveryNotice(notice, error.message ?: "Operation failed.")
        } finally {
            // Runs after success, failure or cancellation inside the block, releasing the gate for
            // the next call.
            setDeliveryBusy(busy, false)
        }
    }
}

/**
 * Each setter below assigns the given value unchanged with no checks, so any validation must
 * happen before the call.
 */
private fun setVaultError(state: MutableState<String>, value: String) { state.value = value }
private fun setVaultNotice(state: MutableState<String>, value: String) { state.value = value }
private fun setVaultQuery(state: MutableState<String>, value: String) { state.value = value }
/**
 * MutableFloatState is written through floatValue, which stores the primitive float without
 * boxing.
 */
private fun setVaultProgress(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun setDeliveryFiles(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }
private fun setDeliveryShares(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }
private fun setDeliveryNotice(state: MutableState<String>, value: String) { state.value = value }
