/*
 * Renders a published journal post into a fixed 1080x1350 bitmap card and offers it for sharing or
 * saving from a Compose dialog. Tapping the button opens the dialog. Its effect draws the card off
 * the main thread, writes it as a PNG into a cache folder and exposes it through a FileProvider
 * URI. The preview and the share button wait until that work finishes. Saving goes through a
 * system create-document picker, with the bitmap held in state between launching the picker and
 * handling its result. The card helpers share one Paint, so each drawing step sets style, color
 * and size before it draws.
 */
package com.valvavio.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Default color for labels and for the body text.
 */
private val journalInk = Color.parseColor("#244E89")

private fun hexColor(value: String): Int = Color.parseColor(value)

// Scales the image to fill the target and crops it to a rounded rectangle.
private fun drawCover(canvas: Canvas, image: Bitmap, target: RectF, radius: Float) {
    // Taking the larger ratio makes the image cover both dimensions. For example, a 200x100 image
    // in a 64x64 target gives max(0.32, 0.64) = 0.64, so it becomes 128x64 and the clip trims 32
    // px from each side.
    val scale = maxOf(target.width() / image.width, target.height() / image.height)
    val width = image.width * scale
    val height = image.height * scale
    // The destination rect is centered on the target so overflow is cropped evenly. Passing null
    // as the source draws the whole bitmap into it.
    val destination = RectF(
        target.centerX() - width / 2f,
        target.centerY() - height / 2f,
        target.centerX() + width / 2f,
        target.centerY() + height / 2f
    )
    val clip = android.graphics.Path().apply {
        addRoundRect(target, radius, radius, android.graphics.Path.Direction.CW)
    }
    // save/restore limit the rounded clip to this one draw, so later drawing on the shared canvas
    // is not clipped.
    canvas.save()
    canvas.clipPath(clip)
    canvas.drawBitmap(image, null, destination, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
    canvas.restore()
}

private fun drawLabel(
    paint: Paint,
    canvas: Canvas,
    text: String,
    x: Float,
    y: Float,
    size: Float,
    color: Int = journalInk,
    bold: Boolean = false
) {
    // Style is reset to FILL because callers may leave the shared paint in STROKE mode. y is the
    // text baseline, not its top.
    paint.style = Paint.Style.FILL
    paint.color = color
    paint.textSize = size
    paint.typeface = Typeface.create("serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
    canvas.drawText(text, x, y, paint)
}

/**
 * Image fetching and drawing run on the IO dispatcher. require throws for unpublished posts, and
 * the dialog's effect turns that into its error message.
 */
private suspend fun createJournalCard(context: Context, post: JournalPost): Bitmap = withContext(Dispatchers.IO) {
    require(post.status == "published")

    val journalPaper = "#FFFDF6"
    val ruleLine = "#E9EEF2"
    val marginLine = "#EAD6D2"
    val holePaper = "#EEE9E0"
    val holeRing = "#8F9BAA"
    val titleBlue = "#6C8AB1"
    val titleRule = "#D4DFE9"
    val bodyRule = "#D8E0E8"
    // The avatar may be null, which selects the initial-letter fallback below. The thumbnail is
    // fetched only when post.image is set.
    val avatar = JournalApi.image(post.id, "avatar")
    val thumbnail = if (post.image) JournalApi.image(post.id, "thumbnail") else null
    val bitmap = Bitmap.createBitmap(1080, 1350, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val left = 70f
    val top = 56f
    val right = 1010f
    val bottom = 1288f

    canvas.drawColor(hexColor("#EEE9E0"))

    // The same rounded rect is filled and then stroked to give the page a border, and the style is
    // switched back to FILL afterwards.
    paint.color = hexColor(journalPaper)
    canvas.drawRoundRect(left, top, right, bottom, 13f, 13f, paint)
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 2f
    paint.color = hexColor("#E1D8C8")
    canvas.drawRoundRect(left, top, right, bottom, 13f, 13f, paint)
    paint.style = Paint.Style.FILL

    // Draws rules every 43 px from 120 while y stays at or below 1230: 26 lines, the last at 1195.
    var ruleY = 120
    while (ruleY <= 1230) {
        paint.color = hexColor(ruleLine)
        paint.strokeWidth = 1f
        canvas.drawLine(122f, ruleY.toFloat(), 968f, ruleY.toFloat(), paint)
        ruleY += 43
    }

    paint.color = hexColor(marginLine)
    canvas.drawLine(160f, 85f, 160f, 1258f, paint)

    // Draws 19 holes from y 112 in 62 px steps, the last at 1228. Each hole is a filled circle
    // plus a stroked ring, and the style returns to FILL for the next circle.
    var holeY = 112
    while (holeY <= 1240) {
        paint.color = hexColor(holePaper)
        canvas.drawCircle(82f, holeY.toFloat(), 8f, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 4f
        paint.color = hexColor(holeRing)
        canvas.drawOval(59f, holeY - 9f, 95f, holeY + 9f, paint)
        paint.style = Paint.Style.FILL
        holeY += 62
    }

    drawLabel(paint, canvas, "PAPERLEAF", 197f, 145f, 38f, bold = true)
    drawLabel(paint, canvas, "S O C I A L   /   PRIVATE JOURNAL", 200f, 179f, 21f, hexColor(titleBlue))
    paint.color = hexColor(titleRule)
    paint.strokeWidth = 1f
    canvas.drawLine(195f, 203f, 933f, 203f, paint)

    // The handle is the owner up to the first "@", or the whole owner when it has none.
    val account = post.owner.substringBefore("@")
    if (avatar != null) {
        drawCover(canvas, avatar, RectF(202f, 227f, 266f, 291f), 32f)
    } else {
        // Without an avatar, the handle's first letter is drawn on a plain circle. An empty handle
        // draws no letter.
        paint.color = hexColor("#E9EDF2")
        canvas.drawCircle(234f, 259f, 32f, paint)
        drawLabel(paint, canvas, account.take(1).uppercase(), 224f, 270f, 27f)
    }

    val namePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 29f
        typeface = Typeface.create("serif", Typeface.BOLD)
    }
    // Limiting the name to 565 px keeps it and the badge inside the page: 282 + 565 = 847.
    val name = TextUtils.ellipsize(account, namePaint, 565f, TextUtils.TruncateAt.END).toString()
    drawLabel(paint, canvas, name, 282f, 253f, 29f, bold = true)

    // Any other badge value, or none, yields null and no badge is drawn.
    val badgeColor = when (post.badge) {
        "blue" -> hexColor("#1768EE")
        "gold" -> hexColor("#D6A321")
        "silver" -> hexColor("#929EAE")
        else -> null
    }
    if (badgeColor != null) {
        // The name starts at x 282, so the badge center sits 16 px past the end of the text. With
        // a 13 px radius, that leaves a 3 px gap.
        val centerX = 298f + namePaint.measureText(name)
        paint.color = badgeColor
        canvas.drawCircle(centerX, 243f, 13f, paint)
        paint.color = Color.WHITE
        paint.strokeWidth = 3f
        // Two white strokes form a check mark. drawLine uses strokeWidth even though the style is
        // FILL.
        canvas.drawLine(centerX - 6f, 243f, centerX - 1f, 248f, paint)
        canvas.drawLine(centerX - 1f, 248f, centerX + 7f, 237f, paint)
    }

    drawLabel(paint, canvas, "@$account", 282f, 286f, 22f, hexColor("#75869A"))
    paint.color = hexColor(bodyRule)
    paint.strokeWidth = 1f
    canvas.drawLine(196f, 315f, 931f, 315f, paint)

    // Each UTF-16 char is tested against Unicode block ranges, so characters outside the basic
    // plane (surrogate pairs) never match. CJK wins when both scripts appear, and Arabic text uses
    // a 30 px size instead of 32.
    val hasCJK = post.body.any { it.code in 0x3400..0x9FFF }
    val hasArabic = post.body.any { it.code in 0x0600..0x06FF }
    val bodyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = journalInk
        textSize = if (hasArabic) 30f else 32f
        typeface = context.resources.getFont(
            when {
                hasCJK -> R.font.ma_shan_zheng_regular
                hasArabic -> R.font.gulzar_regular
                else -> R.font.kalam_regular
            }
        )
    }
    val bodyLeft = 200f
    val bodyTop = 345f
    val bodyRight = 935f
    // With a thumbnail, the body is capped at 9 lines and clipped at y 750, so it stays above the
    // image at 770. The clip also cuts off any line that still overruns.
    val bodyBottom = if (thumbnail != null) 750f else 1190f
    val maxLines = if (thumbnail != null) 9 else 16
    // A width of 715 plus the x 204 translation ends lines at 919, inside the 935 clip.
    // FIRSTSTRONG_LTR takes each paragraph's direction from its first strong character, so Arabic
    // text lays out right to left.
    val layout = StaticLayout.Builder.obtain(post.body, 0, post.body.length, bodyPaint, 715)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
        .setLineSpacing(8f, 1f)
        .setMaxLines(maxLines)
        .setEllipsize(TextUtils.TruncateAt.END)
        .build()
    canvas.save()
    canvas.clipRect(bodyLeft, bodyTop, bodyRight, bodyBottom)
    canvas.translate(204f, bodyTop)
    layout.draw(canvas)
    canvas.restore()

    // The thumbnail spans the body width below the text, ending at y 1173, above the footer label.
    thumbnail?.let {
        drawCover(canvas, it, RectF(200f, 770f, bodyRight, 1173f), 13f)
    }

    drawLabel(paint, canvas, "paperleaf.example", 465f, 1237f, 27f, hexColor("#91A3BA"))
    // The bitmap is the result of withContext and so of this function.
    bitmap
}

@Composable
fun JournalShareButton(post: JournalPost) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // State keyed on post.id resets when this composable is reused for another post. The three
    // save states below are not keyed.
    var showDialog by remember(post.id) { mutableStateOf(false) }
    var preview by remember(post.id) { mutableStateOf<Bitmap?>(null) }
    var error by remember(post.id) { mutableStateOf("") }
    var imageUri by remember(post.id) { mutableStateOf<Uri?>(null) }
    var saving by remember { mutableStateOf(false) }
    var saveMessage by remember { mutableStateOf("") }
    var pendingSave by remember { mutableStateOf<Bitmap?>(null) }
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("image/png")
    ) { uri ->
        DocumentTransition.finish()
        // pendingSave is read and cleared first, so a cancelled picker (null uri) also drops the
        // bitmap.
        val bitmap = pendingSave
        pendingSave = null
        if (uri != null && bitmap != null) {
            saving = true
            scope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        // Mode "wt" truncates an existing document. A null stream throws, and
                        // check throws when compress fails, both ending in the failure message.
                        context.contentResolver.openOutputStream(uri, "wt")?.use { output ->
                            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                        } ?: throw IllegalStateException("Unable to open file")
                    }
                    saveMessage = "Journal image saved."
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so the coroutine stops instead of reporting a
                    // failed save. finally clears saving on every path.
                    throw error
                } catch (_: Exception) {
                    saveMessage = "Unable to save image."
                } finally {
                    saving = false
                }
            }
        }
    }
    // Uri.encode escapes characters in the id that would break the path segment.
    val link = "https://paperleaf.example/social/post/${Uri.encode(post.id)}"

    // Clearing preview, URI and error makes each opening start from the spinner.
    TextButton(onClick = {
        preview = null
        imageUri = null
        error = ""
        showDialog = true
    }) { Text("Share PNG") }

    if (showDialog) {
        // The effect starts when the dialog enters composition and is cancelled when it leaves.
        // Each opening renders and writes a new file.
        LaunchedEffect(post.id) {
            try {
                val bitmap = createJournalCard(context, post)
                val uri = withContext(Dispatchers.IO) {
                    // If listFiles returns null, the cleanup is skipped.
                    val directory = File(context.cacheDir, "journal-share").apply { mkdirs() }
                    // Drop cached share images older than a day.
                    directory.listFiles()?.forEach { file ->
                        if (System.currentTimeMillis() - file.lastModified() > 86_400_000L) {
                            file.delete()
                        }
                    }

                    // A random name keeps a new share from overwriting a file that a receiving app
                    // may still be reading.
                    val file = File(directory, "PAPERLEAF-${UUID.randomUUID()}.png")
                    file.outputStream().use { output ->
                        check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                    }
                    // The authority must match a FileProvider configured for this cache path.
                    // Otherwise getUriForFile throws and the error message is shown.
                    FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.journalshare",
                        file
                    )
                }
                // Both values are set only after rendering and writing succeed, so the preview and
                // the share button become available together.
                preview = bitmap
                imageUri = uri
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                error = "Unable to prepare journal image."
            }
        }

        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text("Save or share") },
            text = {
                Column(Modifier.heightIn(max = 540.dp).verticalScroll(rememberScrollState())) {
                    // A local copy allows a smart cast of the delegated state.
                    val shown = preview
                    if (shown != null) {
                        Image(
                            bitmap = shown.asImageBitmap(),
                            contentDescription = "Journal share preview",
                            modifier = Modifier.fillMaxWidth()
                        )
                    } else if (error.isBlank()) {
                        // The spinner shows only while there is neither a preview nor an error.
                        CircularProgressIndicator()
                    }
                    if (error.isNotBlank()) Text(error)
                    Spacer(Modifier.height(12.dp))
                    Text(link, fontSize = 11.sp)
                    // Save stays disabled until a preview exists and while a save is running.
                    TextButton(
                        enabled = preview != null && !saving,
                        onClick = {
                            pendingSave = preview
                            saveMessage = ""
                            DocumentTransition.begin()
                            try {
                                // If launching throws, the catch calls finish to pair the earlier
                                // begin, clears pendingSave and reports the problem.
                                saveLauncher.launch("PAPERLEAF-${post.id}.png")
                            } catch (_: Exception) {
                                DocumentTransition.finish()
                                pendingSave = null
                                saveMessage = "Unable to open save dialog."
                            }
                        }
                    ) { Text(if (saving) "Saving..." else "Save image") }
                    if (saveMessage.isNotBlank()) Text(saveMessage, fontSize = 12.sp)
                    // Copies only the link, not the image.
                    TextButton(onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("PAPERLEAF post", link))
                    }) { Text("Copy link") }
                }
            },
            confirmButton = {
                Button(
                    enabled = imageUri != null,
                    onClick = {
                        val uri = imageUri ?: return@Button
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "image/png"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            putExtra(Intent.EXTRA_TEXT, link)
                            // Putting the URI in clipData along with the read-grant flag lets the
                            // app chosen in the chooser open the content URI.
                            clipData = ClipData.newRawUri("PAPERLEAF Journal", uri)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        try {
                            // The dialog closes only once the chooser starts. A failure keeps it
                            // open and shows a message.
                            context.startActivity(Intent.createChooser(intent, "Share PAPERLEAF journal"))
                            showDialog = false
                        } catch (_: Exception) {
                            error = "Sharing is unavailable."
                        }
                    }
                ) { Text("Share image") }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) { Text("Cancel") }
            }
        )
    }
}
