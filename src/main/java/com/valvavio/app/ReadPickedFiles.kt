/*
 * Reads picked content URIs into memory as outgoing attachments, giving each a display name, MIME
 * type and bytes. A count limit and a running size cap apply to existing and new files together.
 */
package com.valvavio.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream

internal const val MAX_ATTACHMENTS = 20

internal fun readPickedFiles(
    existing: List<OutgoingMailFile>,
    uris: List<Uri>,
    context: Context,
): List<OutgoingMailFile> {
    // The count is checked before any reading, so 18 existing plus 3 picked fails at once.
    require(existing.size + uris.size <= MAX_ATTACHMENTS) { "Maximum 20 attachments." }
    // Starting from the bytes already attached makes the 25 MB cap cover the whole set, not each
    // file.
    var total = existing.sumOf { it.bytes.size.toLong() }
    return uris.map { uri ->
        val resolver = context.contentResolver
        // Control characters, slashes and backslashes become underscores and the name is cut to
        // 180 characters; a missing or blank name falls back to "attachment".
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            ?.replace(Regex("[\\p{Cntrl}/\\\\]"), "_")
            ?.take(180)
            ?.ifBlank { null }
            ?: "attachment"
        val type = resolver.getType(uri) ?: "application/octet-stream"
        val output = ByteArrayOutputStream()
        checkNotNull(resolver.openInputStream(uri)) { "Cannot open selected file." }.use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read == 0) continue
                total += read
                // Checking per chunk stops an oversized file mid-read, and the whole call fails
                // with no partial list.
                require(total <= 25_000_000L) { "Total attachments cannot exceed 25 MB." }
                output.write(buffer, 0, read)
            }
        }
        OutgoingMailFile(name, type, output.toByteArray())
    }
}
