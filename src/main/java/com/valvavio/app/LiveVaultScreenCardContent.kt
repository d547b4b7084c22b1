/*
 * Renders one folder card whose buttons only write into caller-owned state holders, which the
 * caller reads to switch the main view or open a dialog. Rename and delete both store the folder
 * in target before setting dialog, so the dialog knows which folder it acts on.
 */
package com.valvavio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Content of a folder card: opening the folder resets search and category, the row offers rename and delete.
@Composable
internal fun ColumnScope.LiveVaultScreenCardContent(
    folder: JSONObject,
    folderId: MutableState<String>,
    search: MutableState<String>,
    category: MutableState<String>,
    busy: MutableState<Boolean>,
    target: MutableState<JSONObject?>,
    name: MutableState<String>,
    dialog: MutableState<String>,
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Clicking it with a folder that has no "id" makes getString throw a JSONException.
        TextButton(onClick = {
            folderId.value = folder.getString("id")
            search.value = ""
            category.value = "all"
        }) {
            FolderButtonContent(folder = folder)
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            // This pre-fills the rename field with the folder's current name. Both row buttons are
            // disabled while busy is true.
            TextButton(onClick = {
                target.value = folder
                name.value = folder.optString("name")
                dialog.value = "rename-folder"
            }, enabled = !busy.value) { Text(I18n.t("rename")) }
            // Delete leaves name untouched, so it keeps whatever value it last held.
            TextButton(onClick = {
                target.value = folder
                dialog.value = "delete-folder"
            }, enabled = !busy.value) { Text(I18n.t("delete")) }
        }
    }
}

/** The folder's name as the label of the button that opens it. */
@Composable
internal fun FolderButtonContent(folder: JSONObject) {
    Text(folder.optString("name"), fontWeight = FontWeight.Medium)
}
