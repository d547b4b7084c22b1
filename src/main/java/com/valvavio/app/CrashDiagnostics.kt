/*
 * Keeps one plain-text crash report in the app's internal files directory. install wraps the
 * existing default uncaught-exception handler so that a crash writes a report and is then passed
 * on. record can also be called directly, and each call overwrites the previous report. read
 * returns an empty string when no report exists, and clear deletes the report.
 */
package com.valvavio.app

import android.content.Context
import android.os.Build

import java.io.File
import android.content.ClipData
import android.content.ClipboardManager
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

object CrashDiagnostics {
    private const val REPORT = "valvavio-crash.txt"
    /**
     * Prevents wrapping the handler twice on repeated install calls.
     */
    private var installed = false

    fun install(context: Context) {
        if (installed) return
        // The application context is captured so the handler does not hold an activity.
        val appContext = context.applicationContext
        // With no existing handler, install returns without setting the flag, so a later call
        // tries again.
        val previous = Thread.getDefaultUncaughtExceptionHandler() ?: return
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                record(appContext, error, "Unhandled exception")
            } catch (_: Throwable) {
            }
            // Running the previous handler keeps the normal crash behaviour.
            previous.uncaughtException(thread, error)
        }
        installed = true
    }

    // Writes the error and up to four causes, each limited to 45 stack frames.
    @Synchronized
    fun record(context: Context, error: Throwable, stage: String) {
        try {
            val value = buildString {
                appendLine("VALVAVIO Diagnostic Report")
                appendLine("Version: 1.0.8")
                appendLine("Android API: ${Build.VERSION.SDK_INT}")
                appendLine("Stage: $stage")
                var current: Throwable? = error
                var depth = 0
                // depth runs from 0 to 3, so at most four throwables are written: the error plus
                // three causes. The limit also stops cause cycles.
                while (current != null && depth < 4) {
                    appendLine(current::class.java.name)
                    current.stackTrace.take(45).forEach { item ->
                        appendLine("${item.className}.${item.methodName}:${item.lineNumber}")
                    }
                    current = current.cause
                    depth += 1
                }
            }
            // writeText replaces any earlier report.
            File(context.filesDir, REPORT).writeText(value)
        } catch (_: Exception) {
        }
    }

    fun read(context: Context): String = try {
        File(context.filesDir, REPORT).takeIf { it.exists() }?.readText().orEmpty()
    } catch (_: Exception) {
        ""
    }

    fun clear(context: Context) {
        try { File(context.filesDir, REPORT).delete() } catch (_: Exception) {}
    }
}

/*
 * Shows a dialog with a previously recorded error report, if one exists. The report text is read
 * from CrashDiagnostics once, when the dialog first enters composition. "Copy and dismiss" puts
 * the text on the clipboard, and both buttons clear the stored report and hide the dialog.
 */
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
