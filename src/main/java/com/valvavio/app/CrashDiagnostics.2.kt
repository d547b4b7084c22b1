/*
 * Shows a dialog with a previously recorded error report, if one exists. The report text is read
 * from CrashDiagnostics once, when the dialog first enters composition. "Copy and dismiss" puts
 * the text on the clipboard, and both buttons clear the stored report and hide the dialog.
 */
package com.valvavio.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun CrashReportDialog() {
    val context = LocalContext.current
    // remember keeps the text in state, so the dialog closes as soon as it is set to "". A back
    // press or outside tap only blanks this state and leaves the stored report in place.
    var report by remember { mutableStateOf(CrashDiagnostics.read(context)) }
    // An empty or whitespace-only report shows nothing.
    if (report.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { report = "" },
            confirmButton = {
                TextButton(onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("VALVAVIO diagnostics", report))
                    CrashDiagnostics.clear(context)
                    report = ""
                }) { Text("Copy and dismiss") }
            },
            dismissButton = {
                TextButton(onClick = { CrashDiagnostics.clear(context); report = "" }) { Text("Dismiss") }
            },
            title = { Text("Unexpected application error") },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 360.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    Text("A previous application error was recorded. You may copy the technical report for support.")
                    Spacer(Modifier.height(12.dp))
                    // The surrounding column is capped at 360dp, so a long report scrolls.
                    Text(report)
                }
            }
        )
    }
}
