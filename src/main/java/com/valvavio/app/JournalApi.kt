/*
 * Client calls for journal posts: listing a feed or a member's profile page, creating or editing a
 * post with an optional image, deleting a post, and fetching post images as size-capped,
 * downsampled bitmaps. Reads go through ValvavioServices.get and map the JSON into JournalPost,
 * JournalBatch and JournalAuthor values. Writes build a multipart form and send it through
 * ValvavioServices.request and execute. save and image switch to the IO dispatcher because they
 * read byte streams themselves.
 */
package com.valvavio.app

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import java.io.ByteArrayOutputStream

import kotlin.io.use

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import okio.Buffer

import org.json.JSONArray
import org.json.JSONObject

object JournalApi {
    suspend fun explore(email: String, page: Int): JournalBatch {
        // A blank email lists the general feed; otherwise the encoded email selects that member's
        // profile, both paged by page.
        val path = if (email.isBlank()) {
            "/api/social/posts?page=$page"
        } else {
            "/api/social/profile?email=${Uri.encode(email)}&page=$page"
        }
        val root = ValvavioServices.get(path)
        // A missing posts array becomes empty, so the batch still builds with no posts.
        val items = root.optJSONArray("posts") ?: JSONArray()
        val posts = (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            // Only id is mandatory (getString throws without it); other fields fall back to empty,
            // zero or a "none" badge, and has_image counts only when it equals 1.
            JournalPost(
                item.getString("id"),
                item.optString("owner"),
                item.optString("body"),
                item.optString("status"),
                item.optInt("has_image") == 1,
                item.optLong("created_at"),
                item.optString("badge", "none"),
                item.optLong("views")
            )
        }
        // The author is null whenever the response carries no profile object.
        val profile = root.optJSONObject("profile")
        return JournalBatch(
            posts,
            root.optBoolean("hasMore"),
            profile?.let {
                JournalAuthor(
                    it.optString("display_name"),
                    it.optString("bio"),
                    it.optString("email"),
                    it.optString("avatar_post_id"),
                    it.optString("badge", "none"),
                    it.optInt("total_posts")
                )
            }
        )
    }

    suspend fun posts(mine: Boolean): List<JournalPost> {
        val path = "/api/social/posts" + if (mine) "?mine=1" else ""
        // A missing posts array returns an empty list instead of failing.
        val array = ValvavioServices.get(path)
            .optJSONArray("posts") ?: return emptyList()
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            // Same field mapping as explore, so a change to JournalPost must be made in both
            // places.
            JournalPost(
                item.getString("id"),
                item.optString("owner"),
                item.optString("body"),
                item.optString("status"),
                item.optInt("has_image") == 1,
                item.optLong("created_at"),
                item.optString("badge", "none"),
                item.optLong("views")
            )
        }
    }

    suspend fun save(
        resolver: ContentResolver,
        id: String?,
        text: String,
        status: String,
        uri: Uri?,
        removeImage: Boolean
    ): JSONObject = withContext(Dispatchers.IO) {
        // Fails with IllegalArgumentException before any I/O when no member is signed in.
        require(MemberSession.authenticated)
        // Length is checked on the trimmed text but the untrimmed text is sent; for example "   "
        // fails while " hi " passes as length 2.
        require(text.trim().length in 1..5000)
        require(status in listOf("draft", "published"))
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("body", text)
            .addFormDataPart("status", status)
        // Removal is sent only when no replacement uri is given; a new image replaces the old one
        // instead.
        if (removeImage && uri == null) body.addFormDataPart("removeImage", "1")
        uri?.let {
            // A null type becomes empty and so fails the allow-list below.
            val type = resolver.getType(it).orEmpty()
            require(type in listOf("image/jpeg", "image/png", "image/webp")) {
                "Choose a JPEG, PNG or WebP image."
            }
            // Copies in 64 KB chunks and fails once the running total passes 20,000,000 bytes, so
            // an oversized image is never fully buffered; a null stream raises an error.
            val bytes = resolver.openInputStream(it)?.use { input ->
                ByteArrayOutputStream().use { output ->
                    val chunk = ByteArray(64 * 1024)
                    var count = 0
                    while (true) {
                        val read = input.read(chunk)
                        if (read < 0) break
                        count += read
                        require(count <= 20_000_000) { "Image exceeds 20 MB." }
                        output.write(chunk, 0, read)
                    }
                    output.toByteArray()
                }
            } ?: error("Unable to open image.")
            // The part's file extension follows the MIME type, with jpg for JPEG.
            body.addFormDataPart(
                "image",
                "journal.${if (type == "image/png") "png" else if (type == "image/webp") "webp" else "jpg"}",
                bytes.toRequestBody(type.toMediaType())
            )
        }
        // With an id the path targets that post and the request becomes a PATCH; without one it is
        // a POST that creates a post.
        val request = ValvavioServices.request(
            "/api/social/posts" + (id?.let { "/${Uri.encode(it)}" } ?: "")
        )
        if (id == null) request.post(body.build()) else request.patch(body.build())
        // The value of execute becomes the JSONObject that save returns.
        ValvavioServices.execute(request.build())
    }

    suspend fun delete(id: String) {
        ValvavioServices.delete("/api/social/posts/${Uri.encode(id)}")
    }

    suspend fun image(id: String, kind: String): Bitmap? = withContext(Dispatchers.IO) {
        // Only thumbnail and avatar are accepted as endpoint suffixes.
        require(kind in listOf("thumbnail", "avatar"))
        // Uses the shared client directly to read the raw byte stream; use closes the response,
        // and a failed status or missing body yields null.
        ValvavioApi.client.newCall(
            ValvavioServices.request("/api/social/posts/${Uri.encode(id)}/$kind").get().build()
        ).execute().use { response ->
            if (!response.isSuccessful) return@withContext null
            val source = response.body?.source() ?: return@withContext null
            val buffer = Buffer()
            // Reading returns null as soon as more than 5,000,000 bytes have arrived, before any
            // decoding.
            var total = 0L
            while (true) {
                val read = source.read(buffer, 64 * 1024L)
                if (read < 0) break
                total += read
                if (total > 5_000_000) return@withContext null
            }
            val bytes = buffer.readByteArray()
            // First pass decodes only the dimensions, allocating no pixels, so the sample size can
            // be chosen.
            val bounds = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // Bytes that are not a decodable image leave the dimensions at zero or below, giving
            // null.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@withContext null
            // Downsample by powers of two until both sides fit within 1600 px.
            var sample = 1
            // For example 4000x3000: sample 2 gives 2000x1500, still too wide, and sample 4 gives
            // 1000x750, so sample ends at 4.
            while (bounds.outWidth / sample > 1_600 || bounds.outHeight / sample > 1_600) {
                sample *= 2
            }
            // Second pass decodes the pixels at the chosen sample and returns null if decoding
            // fails.
            BitmapFactory.decodeByteArray(
                bytes,
                0,
                bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sample }
            )
        }
    }
}
