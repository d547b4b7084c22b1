/*
 * Shows one vault file as a card with its name, its size and quality, and four actions. The
 * buttons do no file work here: they write the file and related values into caller-owned
 * MutableState and either open the document saver or set a dialog key. All buttons are disabled
 * while busy is true.
 */
package com.valvavio.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * The caller shares state across the card and its dialogs, so each action first stores the file in
 * target or downloadFile.
 */
@Composable
private fun LiveVaultFileActions(
    file: JSONObject,
    saver: ManagedActivityResultLauncher<String, Uri?>,
    context: Context,
    busy: MutableState<Boolean>,
    downloadFile: MutableState<JSONObject?>,
    target: MutableState<JSONObject?>,
    name: MutableState<String>,
    dialog: MutableState<String?>,
    destination: MutableState<String>,
) {
    Column(Modifier.padding(14.dp)) {
        Text(file.optString("name"), fontWeight = FontWeight.Medium)
        // The quality label falls back to "original" when the quality key is missing.
        Text(
            "${vaultSize(file.optLong("size_bytes"))} · ${file.optString("upload_option", "original")}",
            fontSize = 12.sp,
        )
        Row {
            // downloadFile is set before the saver opens, so the file is already recorded when the
            // document is created.
            TextButton(
                onClick = {
                    downloadFile.value = file
                    // Path separators are not allowed in the suggested document name
                    saver.safeLaunch(
                        context,
                        file.optString("name", "file").replace("/", "_").replace("\\", "_"),
                    )
                },
                enabled = !busy.value,
            ) { Text("Download") }
            // The rename field gets the name without its last extension, so "notes.v2.txt" becomes
            // "notes.v2", and a name with no dot stays whole.
            TextButton(
                onClick = {
                    target.value = file
                    name.value = file.optString("name").substringBeforeLast(".", file.optString("name"))
                    dialog.value = "rename-file"
                },
                enabled = !busy.value,
            ) { Text("Rename") }
        }
        Row {
            // A null folder_id is stored as an empty destination string.
            TextButton(
                onClick = {
                    target.value = file
                    destination.value = if (file.isNull("folder_id")) "" else file.optString("folder_id")
                    dialog.value = "move"
                },
                enabled = !busy.value,
            ) { Text("Move") }
            // Delete stores only the target and the dialog key.
            TextButton(
                onClick = {
                    target.value = file
                    dialog.value = "delete-file"
                },
                enabled = !busy.value,
            ) { Text("Delete") }
        }
    }
}
