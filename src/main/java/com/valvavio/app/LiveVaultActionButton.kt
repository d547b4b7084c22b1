/*
 * Renders a button that runs one vault action, picked by the action string, against shared Compose
 * state. Whether it is enabled depends on busy and on the form fields. On click it captures the
 * form values, clears the dialog and the pending file, and passes the work to runTask with the
 * busy, error, notice and transfer-progress holders. Inside that block the matching VaultTransfer
 * or VaultApi call runs, then refresh reloads data and a default notice is set if none was
 * written.
 */
package com.valvavio.app

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun LiveVaultActionButton(
    description: String,
    action: String,
    busy: MutableState<Boolean>,
    quality: MutableState<String>,
    pending: MutableState<VaultUploadFile?>,
    name: MutableState<String>,
    destination: MutableState<String>,
    dialog: MutableState<String>,
    notice: MutableState<String>,
    folder: MutableState<String>,
    category: MutableState<String>,
    search: MutableState<String>,
    data: MutableState<JSONObject>,
    error: MutableState<String>,
    transferred: AtomicLong,
    transferTotal: AtomicLong,
    progress: MutableFloatState,
    scope: CoroutineScope,
    context: Context,
    item: JSONObject?
) {
    // Busy always disables the button, so "upload" needs a non-blank quality and a pending file,
    // and the rename and create actions need a non-blank name; for example, "move" with busy false
    // is enabled.
    val enabled = !busy.value && when (action) {
        "upload" -> quality.value.isNotBlank() && pending.value != null
        "rename-folder", "rename-file", "create-folder" -> name.value.isNotBlank()
        else -> true
    }
    // The values are read before dialog and pending are cleared, so the task uses the captured
    // file, quality, destination and name, and a blank destination becomes null.
    Button(
        enabled = enabled,
        onClick = {
            val selectedPending = pending.value
            val selectedQuality = quality.value
            val selectedDestination = destination.value.takeIf { it.isNotBlank() }
            val selectedName = name.value
            dialog.value = ""
            pending.value = null
            runTask(transferred, transferTotal, scope, busy, error, notice, progress, context) {
                when (action) {
                    "upload" -> {
                        val next = requireNotNull(selectedPending)
                        // The progress callback stores sent and total bytes in the atomic counters
                        // that runTask also receives.
                        val meta = VaultTransfer.upload(context.contentResolver, next, selectedQuality, selectedDestination) { sent, total ->
                            transferred.set(sent)
                            transferTotal.set(total)
                        }
                        notice.value = "Uploaded · ${meta.optString("quality")}"
                        // A null destination maps back to an empty folder, and category and search
                        // reset so the listing shows the upload target unfiltered.
                        folder.value = selectedDestination.orEmpty()
                        category.value = "all"
                        search.value = ""
                    }
                    "delete-file" -> VaultApi.deleteFile(item!!.getString("id"))
                    "rename-file" -> VaultApi.renameFile(item!!.getString("id"), item.getString("name"), selectedName)
                    "move" -> VaultApi.moveFile(item!!.getString("id"), selectedDestination)
                    "create-folder" -> VaultApi.createFolder(selectedName)
                    "rename-folder" -> VaultApi.renameFolder(item!!.getString("id"), selectedName)
                    "delete-folder" -> VaultApi.deleteFolder(item!!.getString("id"))
                }
                refresh(data)
                // Only the upload branch writes its own notice, so the other actions fall back to
                // this generic message.
                if (notice.value.isBlank()) notice.value = "Completed successfully."
            }
        }
    ) { Text(description) }
}
