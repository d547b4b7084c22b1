/*
 * Reads picked files on the IO dispatcher and appends them to the outgoing list, putting any
 * failure message in error.
 */
package com.valvavio.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addPickedMailFiles(
    existing: List<OutgoingMailFile>,
    uris: List<Uri>,
    context: Context,
    outgoingFiles: MutableState<List<OutgoingMailFile>>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val selected = withContext(Dispatchers.IO) { readPickedFiles(existing, uris, context) }
        // The list changes only if every file was read, so one failure leaves it as it was.
        outgoingFiles.value = existing + selected
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "Unable to open attachment."
    } finally {
        // busy is cleared on success, failure and cancellation alike.
        busy.value = false
    }
}
