/*
 * Shows one journal post on its own screen. A launched effect fetches the post, shows it at once,
 * then registers a view and passes the returned count to onViews. Loading and failure flags, reset
 * whenever the id changes, choose between a spinner, an unavailable message and the post card.
 * Each post id is counted at most once per process through countedViews. A failed view call leaves
 * the already shown post and its fetched count in place.
 */
package com.valvavio.app

import android.animation.ValueAnimator
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Ids of posts already sent a view POST in this process; the shown code only adds to it, so the
 * set lasts as long as the process.
 */
private val countedViews = mutableSetOf<String>()

/**
 * Reads the "post" object of the reply; missing optional fields fall back to the opt defaults,
 * with badge defaulting to "none".
 */
private suspend fun fetchJournalPost(id: String): JournalPost {
    val path = "/api/social/posts/${Uri.encode(id)}"
    val data = ValvavioServices.get(path)
    val post = data.getJSONObject("post")
    return JournalPost(
        id = post.getString("id"),
        owner = post.optString("owner"),
        body = post.optString("body"),
        status = "published",
        image = post.optInt("has_image") == 1,
        created = post.optLong("created_at"),
        badge = post.optString("badge", "none"),
        views = post.optLong("views")
    )
}

private suspend fun registerJournalView(id: String): Long {
    val path = "/api/social/posts/${Uri.encode(id)}/views"
    // A post already counted in this process is only read back, not counted again.
    if (!countedViews.add(id)) {
        return ValvavioServices.get(path).getLong("views")
    }
    // The id is already in countedViews at this point; the POST sends an empty body and returns
    // the views field of the reply as the new count.
    val request = ValvavioServices.request(path).post(ByteArray(0).toRequestBody()).build()
    return ValvavioServices.execute(request).getLong("views")
}

@Composable
private fun JournalInkDrop() {
    // Read on each composition and used as the effect key; when animators are disabled nothing is
    // drawn.
    val animate = ValueAnimator.areAnimatorsEnabled()
    val alpha = remember { Animatable(0f) }
    LaunchedEffect(animate) {
        if (animate) {
            // Timeline: 150 ms wait, 200 ms fade up to alpha 0.65, then 1450 ms fade to 0, so the
            // drop is gone after about 1.8 s.
            delay(150)
            alpha.animateTo(0.65f, tween(200))
            alpha.animateTo(0f, tween(1_450))
        }
    }
    if (animate) {
        Canvas(Modifier.fillMaxWidth().height(14.dp)) {
            val ink = Color(0xFF1B4F9E)
            // The oval starts at 48% of the width; the dot sits 10 dp to its right at 55% of the
            // oval's alpha.
            val left = size.width * 0.48f
            drawOval(ink.copy(alpha = alpha.value), Offset(left, 2.dp.toPx()), Size(8.dp.toPx(), 5.dp.toPx()))
            drawCircle(
                ink.copy(alpha = alpha.value * 0.55f),
                1.2f.dp.toPx(),
                Offset(left + 10.dp.toPx(), 3.dp.toPx())
            )
        }
    }
}

@Composable
fun JournalDetail(id: String, onBack: () -> Unit, onViews: (Long) -> Unit) {
    val context = LocalContext.current
    // Keyed by id, so opening another post starts again from loading with no post.
    var post by remember(id) { mutableStateOf<JournalPost?>(null) }
    var loading by remember(id) { mutableStateOf(true) }
    var failed by remember(id) { mutableStateOf(false) }
    BackHandler(onBack = onBack)

    LaunchedEffect(id) {
        try {
            val loaded = fetchJournalPost(id)
            post = loaded
            // Cleared before the view call so the post renders while the count is still being
            // registered.
            loading = false
            try {
                val views = registerJournalView(id)
                post = loaded.copy(views = views)
                onViews(views)
            } catch (exception: Exception) {
                // Cancellation is rethrown so leaving the screen stops the effect; other view
                // errors are ignored and the post keeps its fetched count.
                if (exception is CancellationException) throw exception
            }
        } catch (exception: Exception) {
            if (exception is CancellationException) throw exception
            // Only a failed fetch reaches here, since view errors are caught inside.
            failed = true
        } finally {
            // Clears the spinner on the failure path as well.
            loading = false
        }
    }

    TextButton(onClick = onBack) { Text("‹ §", color = Color(0xFF426E5E), fontSize = 28.sp, fontFamily = FontFamily.Serif) }
    Text("Post", color = Ink, fontSize = 32.sp, fontFamily = FontFamily.Serif)
    Spacer(Modifier.height(16.dp))
    // The back button and title above stay visible in every state; only the content below them
    // switches.
    if (loading) {
        ValvavioLoading(Modifier.fillMaxWidth())
        return
    }
    val loaded = post
    if (failed || loaded == null) {
        Text("This journal entry is unavailable.")
        return
    }
    JournalPaper(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                JournalImage(
                    loaded.id,
                    "avatar",
                    Modifier.size(44.dp).clip(CircleShape),
                )
                Column(Modifier.weight(1f)) {
                    VerifiedSender(loaded.owner, loaded.badge)
                    // created is treated as epoch milliseconds and shown as an ISO date in the
                    // device time zone, for example 2000-01-31.
                    Text(
                        Instant.ofEpochMilli(loaded.created)
                            .atZone(ZoneId.systemDefault())
                            .toLocalDate()
                            .toString(),
                        color = Muted,
                        fontSize = 11.sp
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            Text("FROM THE PRIVATE JOURNAL", color = Color(0xFF8B847B), fontSize = 9.sp, letterSpacing = 1.4.sp)
            Spacer(Modifier.height(16.dp))
            JournalBody(loaded.body)
            JournalInkDrop()
            if (loaded.image) {
                Spacer(Modifier.height(12.dp))
                JournalImage(
                    loaded.id,
                    "thumbnail",
                    Modifier.fillMaxWidth().heightIn(max = 420.dp).clip(RoundedCornerShape(8.dp)),
                )
            }
            Spacer(Modifier.height(18.dp))
            HorizontalDivider(color = Color(0xFFECE7DD))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Shows the fetched count first, then the registered count once the view call
                // returns.
                Text("${loaded.views} views", color = Muted, fontSize = 12.sp)
                Spacer(Modifier.weight(1f))
                JournalShareButton(loaded)
            }
        }
    }
}
