/*
 * Reads the picked attachment URIs on the IO dispatcher into in-memory files, each capped at the
 * configured attachment size, and publishes them to the shared Compose state only if the member
 * session is still authenticated. Failures are written to the error state, and the reading flag is
 * cleared on every outcome.
 */
package com.valvavio.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.io.InputStream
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
                        filename = info.name,
                        bytes = context.contentResolver.openInputStream(uri)?.use { input ->
                            readLimited(input, SecureMailConstants.maxAttachmentBytes)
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

internal class AttachmentInfo(val name: String)

/**
 * The cleaned display name of a picked document, as readSecureFiles cleans it, or null when the
 * provider returns no row for it.
 */
internal fun attachmentInfo(context: Context, uri: Uri): AttachmentInfo? =
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (!cursor.moveToFirst()) return@use null
        AttachmentInfo((cursor.getString(0) ?: "attachment").replace(Regex("[/\\\\\\p{Cntrl}]"), "_").take(200)
            .ifBlank { "attachment" })
    }

/**
 * Reads the stream to its end, failing as soon as more than limit bytes have arrived.
 */
internal fun readLimited(input: InputStream, limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    var total = 0
    while (true) {
        val count = input.read(buffer)
        if (count < 0) break
        total += count
        require(total <= limit) { "Attachments exceed 5 MB." }
        output.write(buffer, 0, count)
    }
    buffer.fill(0)
    return output.toByteArray()
}
