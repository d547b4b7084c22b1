/*
 * Writes a downloaded attachment's bytes to a document URI on the IO dispatcher and reports the
 * result through Compose state. Success sets notice, any other failure sets error, and busy is
 * cleared in every case.
 */
package com.valvavio.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveAttachment(
    context: Context,
    uri: Uri,
    file: DownloadedAttachment,
    notice: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        withContext(Dispatchers.IO) {
            // A null stream from the resolver is turned into an exception, so it is reported like
            // a write failure.
            context.contentResolver.openOutputStream(uri)?.use { stream ->
                stream.write(file.bytes)
            } ?: throw IllegalStateException("Cannot open destination.")
        }
        notice.value = "Attachment saved."
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops instead of showing a save error.
        throw cancelled
    } catch (ignored: Exception) {
        error.value = "Unable to save attachment."
    } finally {
        // Busy is cleared even when the call is cancelled.
        busy.value = false
    }
}
