/*
 * Compose motion for the app's branded screens: a one-time entrance that reveals the logo,
 * handwriting, ink line and tagline before showing the real content, a looping loading mark, a
 * short fade-and-rise for page changes, and a three-dot pulse for buttons. Each piece checks
 * ValueAnimator.areAnimatorsEnabled(), so with system animations off the entrance ends at once,
 * page motion snaps to its end, and the loops hold at full value. The entrance drives all its
 * layers from one Animatable that runs from 0 to 1, and both the entrance and the loading mark
 * reuse ValvavioHandwriting.
 */
package com.valvavio.app

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val SignatureBlue = Color(0xFF245CFF)
private val SignatureWhite = Color(0xFFFAFBFF)

@Composable
fun SignatureEntrance(content: @Composable () -> Unit) {
    // rememberSaveable keeps completed across configuration changes and process recreation, so
    // once the entrance has finished, rotating the device shows content directly instead of
    // replaying it.
    var completed by rememberSaveable { mutableStateOf(false) }
    val reveal = remember { Animatable(0f) }

    // The effect runs once on entering composition. animateTo suspends for the whole 2,100 ms
    // tween, and completed is set only after it returns, which swaps the Box for content on the
    // next recomposition. With animations disabled, reveal stays at 0 and completed flips at once.
    LaunchedEffect(Unit) {
        if (!completed) {
            if (ValueAnimator.areAnimatorsEnabled()) {
                reveal.animateTo(1f, tween(2_100, easing = FastOutSlowInEasing))
            }
            completed = true
        }
    }

    // The early return makes content replace the entrance entirely, so nothing below is composed
    // once completed is true.
    if (completed) {
        content()
        return
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    listOf(Color.White, Color(0xFFEAF2FF), SignatureWhite)
                )
            ),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(R.drawable.valvavio_logo),
                contentDescription = "VALVAVIO",
                modifier = Modifier
                    .width(220.dp)
                    .height(58.dp)
                    .graphicsLayer {
                        // The logo stays invisible for the first 60% of the reveal and then fades
                        // in over the last 40%. At reveal 0.8, alpha is (0.8 - 0.6) / 0.4 = 0.5.
                        // Reading reveal.value inside graphicsLayer updates the layer each frame
                        // without recomposing.
                        alpha = ((reveal.value - 0.60f) / 0.40f).coerceIn(0f, 1f)
                        // The logo rises from 22 px below its resting place while its scale grows
                        // from 0.96 to 1.0.
                        translationY = (1f - reveal.value) * 22f
                        val scale = 0.96f + reveal.value * 0.04f
                        scaleX = scale
                        scaleY = scale
                    },
            )
            Spacer(Modifier.height(18.dp))
            ValvavioHandwriting(modifier = Modifier.width(180.dp))
            Spacer(Modifier.height(12.dp))
            // The ink line grows from the left to the reveal fraction of the 140 dp width, with a
            // dot at its leading tip. At reveal 0.5 the tip sits at 70 dp.
            Canvas(Modifier.width(140.dp).height(8.dp)) {
                val progress = reveal.value
                val ink = SignatureBlue.copy(alpha = 0.65f)
                val y = size.height / 2f
                drawLine(ink, Offset(0f, y), Offset(size.width * progress, y), 1.5.dp.toPx(), StrokeCap.Round)
                drawCircle(SignatureBlue, 2.5.dp.toPx(), Offset(size.width * progress, y))
            }
            Spacer(Modifier.height(22.dp))
            // The tagline fades in linearly with reveal, so it shows well before the logo starts
            // to appear.
            Text(
                text = "Exclusively yours.",
                color = Color(0xFF71839C),
                fontFamily = FontFamily.Serif,
                fontStyle = FontStyle.Italic,
                fontSize = 17.sp,
                modifier = Modifier.graphicsLayer { alpha = reveal.value },
            )
        }
    }
}

@Composable
fun ValvavioLoading(modifier: Modifier = Modifier) {
    // With animations off, ink is pinned at 1, so the logo is fully opaque and the progress line
    // spans the full width.
    val reducedMotion = !ValueAnimator.areAnimatorsEnabled()
    val ink = if (reducedMotion) 1f else {
        // ink runs 0 to 1 and back again, taking 1.5 s each way because of RepeatMode.Reverse.
        rememberInfiniteTransition(label = "VALVAVIO Ink").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(1_500, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "Ink flow",
        ).value
    }

    Column(
        modifier = modifier.padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The logo's alpha follows ink between 0.65 and 1.0.
        Image(
            painter = painterResource(R.drawable.valvavio_logo),
            contentDescription = "VALVAVIO loading",
            modifier = Modifier
                .width(106.dp)
                .height(24.dp)
                .graphicsLayer { alpha = 0.65f + ink * 0.35f },
        )
        Spacer(Modifier.height(7.dp))
        ValvavioHandwriting(modifier = Modifier.width(96.dp), loop = true)
        Spacer(Modifier.height(7.dp))
        // A pale track spans the full width, and the blue line over it reaches the ink fraction of
        // that width.
        Canvas(Modifier.width(100.dp).height(5.dp)) {
            val y = size.height / 2f
            drawLine(Color(0xFFE0E9FA), Offset(0f, y), Offset(size.width, y), 1.dp.toPx())
            drawLine(SignatureBlue, Offset(0f, y), Offset(size.width * ink, y), 1.5.dp.toPx(), StrokeCap.Round)
        }
    }
}

@Composable
fun SignaturePageMotion(key: Int, content: @Composable () -> Unit) {
    // remember(key) makes a fresh Animatable at 0 whenever key changes, and LaunchedEffect(key)
    // restarts with it, so each new key replays the 320 ms entry. For that first frame the content
    // shows at alpha 0.6 and 12 px down.
    val animation = remember(key) { Animatable(0f) }
    LaunchedEffect(key) {
        if (ValueAnimator.areAnimatorsEnabled()) {
            animation.animateTo(1f, tween(320, easing = FastOutSlowInEasing))
        } else {
            animation.snapTo(1f)
        }
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                // Content is never fully hidden, because alpha starts at 0.6 rather than 0.
                alpha = 0.60f + animation.value * 0.40f
                translationY = (1f - animation.value) * 12f
            },
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

@Composable
fun ValvavioButtonLoading() {
    val reducedMotion = !ValueAnimator.areAnimatorsEnabled()
    val phase = if (reducedMotion) 1f else {
        rememberInfiniteTransition(label = "Private authentication").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(850), RepeatMode.Reverse),
            label = "Ink pulse",
        ).value
    }
    // Each dot is 0.12 dimmer than the one before it, clamped to at least 0.2. At phase 0 the
    // alphas are 0.35, 0.23 and 0.20 (0.11 raised to the floor). At phase 1 they are 1.0, 0.88 and
    // 0.76.
    Row(Modifier.height(22.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        repeat(3) { index ->
            Canvas(Modifier.size(5.dp)) {
                drawCircle(
                    Color.White.copy(alpha = (0.35f + phase * 0.65f - index * 0.12f).coerceIn(0.20f, 1f)),
                )
            }
        }
    }
}
