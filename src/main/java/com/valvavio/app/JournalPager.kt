/*
 * Shows one journal post at a time as a page that flips in 3D, turned by horizontal swipes or by
 * the Newer and Older buttons. The page index, a turning flag and the swipe distance are
 * remembered state. turn() runs a coroutine that rotates the page away, swaps the index while the
 * page is edge-on, and then rotates the new page in from the other side. Near the end of the
 * loaded posts it calls onMore, and the counter shows a "+" while hasMore is true.
 */
package com.valvavio.app

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlinx.coroutines.launch

@Composable
fun JournalPager(
    posts: List<JournalPost>,
    hasMore: Boolean = false,
    loadingMore: Boolean = false,
    onMore: () -> Unit = {},
    content: @Composable (JournalPost) -> Unit
) {
    // Index into posts. It can fall out of range when the list shrinks, so every read goes through
    // a clamp.
    var page by remember { mutableIntStateOf(0) }
    // While true, new turns, swipe accumulation and both buttons are blocked.
    var turning by remember { mutableStateOf(false) }
    var drag by remember { mutableFloatStateOf(0f) }
    val rotation = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val ink = Color(0xFF204C90)

    // Keyed on the post ids, so the stored page is clamped again whenever the list changes. For
    // example, page 7 with 5 posts becomes 4.
    LaunchedEffect(posts.map { it.id }) {
        page = page.coerceIn(0, (posts.size - 1).coerceAtLeast(0))
    }
    if (posts.isEmpty()) return
    // Clamped here as well because the effect above runs only after this composition, and this
    // frame must not index out of bounds.
    val current = page.coerceIn(0, posts.lastIndex)

    LaunchedEffect(current, posts.size, hasMore) {
        // Requests more posts when on any of the last three. With 10 posts, indices 7, 8 and 9
        // trigger it.
        if (hasMore && current >= posts.lastIndex - 2 && !loadingMore) onMore()
    }

    fun turn(direction: Int) {
        if (turning) return
        val next = current + direction
        if (next !in posts.indices) return
        turning = true
        scope.launch {
            try {
                // When system animations are disabled, the page switches at once with no flip.
                if (!ValueAnimator.areAnimatorsEnabled()) {
                    page = next
                } else {
                    // For direction 1 the page rotates to -88 degrees, nearly edge-on, so the
                    // content swap is hidden. It then snaps to +88 and settles back to 0.
                    rotation.animateTo(-88f * direction, tween(240, easing = FastOutSlowInEasing))
                    page = next
                    rotation.snapTo(88f * direction)
                    rotation.animateTo(0f, tween(280, easing = FastOutSlowInEasing))
                }
            } finally {
                // Runs even if the coroutine is cancelled, so the controls are not left disabled.
                turning = false
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .pointerInput(current, posts.size, turning) {
                    detectHorizontalDragGestures(
                        onDragStart = { drag = 0f },
                        onDragEnd = {
                            val threshold = 55.dp.toPx()
                            when {
                                // A leftward drag past 55 dp moves to the next index, which is the
                                // older post. A rightward drag moves to the previous one.
                                drag < -threshold -> turn(1)
                                drag > threshold -> turn(-1)
                            }
                            drag = 0f
                        },
                        onDragCancel = { drag = 0f },
                        onHorizontalDrag = { change, amount ->
                            if (!turning) {
                                // During a turn the drag is neither consumed nor counted.
                                change.consume()
                                drag += amount
                            }
                        }
                    )
                }
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .graphicsLayer {
                        rotationY = rotation.value
                        cameraDistance = 18f * density
                        transformOrigin = TransformOrigin(
                            pivotFractionX = if (rotation.value < 0f) 0f else 1f,
                            pivotFractionY = 0.5f
                        )
                        // The page fades with the angle. At 88 degrees alpha is 1 - 88/240, about
                        // 0.63.
                        alpha = 1f - abs(rotation.value) / 240f
                    }
            ) {
                // Keyed by post id, so remembered state inside content resets for each post.
                key(posts[current].id) { content(posts[current]) }
            }
        }

        Spacer(Modifier.height(12.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(enabled = current > 0 && !turning, onClick = { turn(-1) }) {
                Text("← Newer")
            }
            Text(
                "${current + 1} / ${posts.size}${if (hasMore) "+" else ""}",
                color = ink,
                fontSize = 12.sp
            )
            // On the last loaded post, this button asks for more posts instead of turning.
            TextButton(enabled = !turning && (current < posts.lastIndex || (hasMore && !loadingMore)), onClick = {
                if (current < posts.lastIndex) turn(1) else onMore()
            }) {
                Text("Older →")
            }
        }
        Text(
            "Swipe to turn the page",
            color = Color(0xFF8B847B),
            fontSize = 10.sp,
            letterSpacing = 1.sp
        )
    }
}
