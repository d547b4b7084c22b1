/*
 * Reads the picked attachment URIs on the IO dispatcher into in-memory files, each capped at the
 * configured attachment size, and publishes them to the shared Compose state only if the member
 * session is still authenticated. Failures are written to the error state, and the reading flag is
 * cleared on every outcome.
 */
package com.valvavio.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun readSecureMailAttachments(
    context: Context,
    uris: List<Uri>,
    files: MutableState<List<SMFile>>,
    error: MutableState<String>,
    reading: MutableState<Boolean>,
) {
    try {
        val prepared = withContext(Dispatchers.IO) {
            uris.mapNotNull { uri ->
                coroutineContext.ensureActive()
                // A URI with no attachment info or no openable stream is dropped by mapNotNull
                // instead of failing the whole batch.
                attachmentInfo(context, uri)?.let { info ->
                    SMFile(
                        name = info.name,
                        mime = info.mime,
                        size = info.size,
                        bytes = context.contentResolver.openInputStream(uri)?.use { input ->
                            readLimited(input, SecureMailConstants.maxAttachmentBytes.toInt())
                        } ?: return@let null,
                    )
                }
            }
        }
        if (MemberSession.authenticated) {
            clearFiles(files)
            files.value = prepared
        } else {
            // Signed out while reading: wipe the attachment contents instead of keeping them
            prepared.forEach { it.bytes.fill(0) }
        }
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so it is not reported as an error message.
        throw exception
    } catch (exception: Exception) {
        error.value = exception.message ?: "Unable to read attachments."
    } finally {
        reading.value = false
    }
}
