/*
 * Draws two small animated pieces of artwork with Compose: a wordmark whose dot drops in and fades
 * while the letters of "SOCIAL" appear one at a time, and a line-drawn boat that bobs above
 * sideways-swaying water. Each composable checks the system animator setting and drives all of its
 * drawing from a single Animatable. When animators are disabled, the wordmark shows its finished
 * state at once and the boat stays still.
 */
package com.valvavio.app

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.sin

private val InkBlue = Color(0xFF204C90)

@Composable
fun SocialBrandMark() {
    // ValueAnimator.areAnimatorsEnabled() is false when the system animator duration scale is
    // zero, so this is treated as a request for no motion.
    val reduceMotion = !ValueAnimator.areAnimatorsEnabled()
    // Starting at 1 when motion is reduced means the effect below skips animating, and the dot and
    // full text render in their final state on the first frame.
    val intro = remember { Animatable(if (reduceMotion) 1f else 0f) }

    LaunchedEffect(reduceMotion) {
        if (!reduceMotion) {
            intro.animateTo(
                targetValue = 1f, 
                animationSpec = tween(1_300, easing = FastOutSlowInEasing)
            )
        }
    }

    // With t = 0.5, (0.25 / 0.75) * 6 gives 2 letters. Any t below 0.25 gives a negative value
    // that is clamped to 0, and t = 1 gives all 6.
    val t = intro.value
    // Letters start appearing once the intro is a quarter done
    val visibleChars = ((t - 0.25f) / 0.75f * 6).toInt().coerceIn(0, 6)
    
    Row(
        modifier = Modifier.padding(start = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Dot that drops into place and fades in with the intro
        Canvas(modifier = Modifier.size(8.dp, 20.dp)) {
            val cx = size.width / 2f
            val cy = size.height / 2f
            // At t = 0 the dot sits 8dp above center. The offset shrinks to 0 as t reaches 1,
            // following the FastOutSlowIn curve.
            val dropOffset = (1f - t) * 8.dp.toPx()
            
            drawCircle(
                color = Color(0xFF1768EE),
                radius = 2.5.dp.toPx(),
                center = Offset(cx, cy - dropOffset),
                alpha = t.coerceIn(0f, 1f)
            )
        }

        Spacer(modifier = Modifier.width(4.dp))

        // The fixed 46dp width keeps the Row from changing size as letters are added.
        Box(
            modifier = Modifier.width(46.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = "SOCIAL".take(visibleChars),
                color = Color(0xFF737C8D),
                fontSize = 8.sp,
                letterSpacing = 1.sp
            )
        }
    }
}

@Composable
fun JournalYacht(modifier: Modifier = Modifier) {
    val reduceMotion = !ValueAnimator.areAnimatorsEnabled()
    
    // The animation runs from 0 to 1 every 6.4 seconds and restarts. It is infinite, so its
    // coroutine runs until the effect leaves the composition.
    val bobPhase = remember { Animatable(0f) }

    LaunchedEffect(reduceMotion) {
        if (!reduceMotion) {
            bobPhase.animateTo(
                1f, 
                animationSpec = infiniteRepeatable(
                    animation = tween(6_400, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart
                )
            )
        }
    }

    val hull = remember {
        // Each path string is parsed once and remembered. Its coordinates are in the same 420 by
        // 180 units that the Canvas scales from below.
        PathParser().parsePathString("M25 117h369l-38 31H86zM108 116V92h195v24M139 91V68h118l26 24M178 67V43h51l21 24M197 42V21h6v21M202 21l18-10M72 130h273M102 138h237").toPath()
    }
    val windows = remember {
        PathParser().parsePathString("M157 80h20m12 0h20m12 0h20M123 105h21m12 0h21m12 0h21m12 0h21m12 0h21").toPath()
    }
    val water = remember {
        PathParser().parsePathString("M49 156q24-8 47 0t49 0 49 0 49 0 49 0 49 0 49 0M52 164q32-8 66 0t65 0 66 0 65 0 65 0").toPath()
    }
    val wisps = remember {
        PathParser().parsePathString("M201 20q-9-9 0-16t1-13M209 19q8-9 0-16t0-11").toPath()
    }

    Canvas(
        modifier = modifier
            .widthIn(max = 220.dp)
            .fillMaxWidth()
            .aspectRatio(420f / 180f)
    ) {
        val pulse = bobPhase.value
        // Multiplying by 2π makes sin finish exactly one cycle per phase, so the jump from 1 back
        // to 0 causes no visible snap. At phase 0.25, swayY is 1.6 and swayX is 2.
        val angle = pulse * 6.283185f
        val swayY = sin(angle) * 1.6f
        val swayX = sin(angle) * 2f
        // The stroke width is in viewBox units and is scaled with the drawing, so the on-screen
        // line thickness grows with the component's size.
        val strokeFactor = 1.35f
        val stroke = Stroke(
            width = strokeFactor,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )

        // Project the 420x180 viewBox exactly into component bounds
        val projX = size.width / 420f
        // Because aspectRatio is fixed at 420/180, both factors are equal. For example, 840 by 360
        // px gives 2 and 2, so the artwork is not stretched.
        val projY = size.height / 180f
        
        withTransform({
            scale(projX, projY, pivot = Offset.Zero)
            // This translate comes after the scale, so the 8-unit shift becomes 8 * projY pixels
            // on screen.
            translate(left = 0f, top = 8f)
        }) {
            // Vessel bobbing up and down
            withTransform({
                // The hull, windows and wisps share this vertical offset of up to ±1.6 units. The
                // water is outside this block and does not bob.
                translate(left = 0f, top = swayY)
            }) {
                // Hull and superstructure
                drawPath(path = hull, color = InkBlue.copy(alpha = 0.58f), style = stroke)
                drawPath(path = windows, color = InkBlue.copy(alpha = 0.48f), style = stroke)

                // Dashed wisps above the mast
                drawPath(
                    path = wisps,
                    color = InkBlue.copy(alpha = 0.18f),
                    style = Stroke(
                        width = 1.1f,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 4f))
                    )
                )
            }

            // Water swaying sideways
            withTransform({
                // The water shares the boat's phase, so its largest sideways shift of ±2 units
                // happens at the same moment as the boat's highest and lowest points.
                translate(left = swayX, top = 0f)
            }) {
                drawPath(path = water, color = InkBlue.copy(alpha = 0.30f), style = stroke)
            }
        }
    }
}
