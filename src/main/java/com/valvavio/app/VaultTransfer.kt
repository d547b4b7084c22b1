/*
 * Moves file bytes between the device and the member vault: inspect reads a picked document's name
 * and size, upload streams it to the vault with its quality option and destination folder, and
 * download writes a vault file into a picked document. Both transfers report bytes done and the
 * total as they go.
 */
package com.valvavio.app

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.BufferedSink
import org.json.JSONObject

object VaultTransfer {
    /**
     * Both transfers use this path: upload posts to it, and download adds the file's id as the id
     * query parameter.
     */
    private const val vaultPath = "/api/member/vault"

    /**
     * Runs on the IO dispatcher because the provider query and file descriptor calls can block.
     * The name starts as the URI's last path segment, or "file", and the size as -1. Each is
     * replaced when the provider's first row has a value for it.
     */
    suspend fun inspect(resolver: ContentResolver, uri: Uri): VaultUploadFile = withContext(Dispatchers.IO) {
        var name = uri.lastPathSegment ?: "file"
        var size = -1L
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getString(0)?.let { name = it }
                // A null SIZE column keeps -1, so the file descriptor fallback below gets its
                // turn.
                if (!cursor.isNull(1)) size = cursor.getLong(1)
            }
        }
        // When the provider gives no size, the descriptor's statSize is used; with no descriptor
        // the size stays -1.
        if (size < 0) size = resolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L
        VaultUploadFile(name, size, uri)
    }

    suspend fun upload(resolver: ContentResolver, file: VaultUploadFile, quality: String, destination: String?, progress: (Long, Long) -> Unit): JSONObject =
        withContext(Dispatchers.IO) {
            val type = (resolver.getType(file.uri) ?: "application/octet-stream").toMediaType()
            // The body reads from the provider only while it is being written, so the file is
            // never held in memory. contentLength is file.bytes, so a size of -1 from inspect
            // leaves the length unknown to OkHttp.
            val content = object : RequestBody() {
                override fun contentType() = type
                override fun contentLength() = file.bytes
                override fun writeTo(sink: BufferedSink) {
                    // Each writeTo call opens a fresh stream from the start of the document.
                    checkNotNull(resolver.openInputStream(file.uri)) { "Unable to open the selected file." }.use { input ->
                        copy(input, sink.outputStream(), file.bytes, progress)
                    }
                }
            }
            val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("quality", quality)
            // The folderId part is added only when a destination is given; a null destination
            // sends just the quality and the file.
            destination?.let { body.addFormDataPart("folderId", it) }
            body.addFormDataPart("file", file.name, content)
            ValvavioServices.execute(ValvavioServices.request(vaultPath).post(body.build()).build(), transfer = true)
        }

    suspend fun download(resolver: ContentResolver, file: JSONObject, uri: Uri, progress: (Long, Long) -> Unit) = withContext(Dispatchers.IO) {
        // The id is URL-encoded for the query string, so an id of "a b" is sent as "a%20b".
        val request = ValvavioServices.request("$vaultPath?id=${Uri.encode(file.getString("id"))}").get().build()
        ValvavioServices.transferClient.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "Unable to download the file." }
            val body = checkNotNull(response.body) { "Unable to download the file." }
            checkNotNull(resolver.openOutputStream(uri)) { "Could not open the selected file." }.use { output ->
                body.byteStream().use { input -> copy(input, output, body.contentLength(), progress) }
            }
        }
    }

    /**
     * Copies in 64 KiB chunks and calls progress after each chunk with the running count. For a
     * 150 000-byte file whose reads fill the buffer, it reports 65 536, 131 072, then 150 000.
     * Neither stream is closed here; the callers' use blocks close them.
     */
    private fun copy(input: InputStream, output: OutputStream, total: Long, progress: (Long, Long) -> Unit) {
        val buffer = ByteArray(64 * 1024)
        var done = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            done += read
            progress(done, total)
        }
        output.flush()
    }
}
