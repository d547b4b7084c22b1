/*
 * Draws a word as seven letter outlines that appear stroke by stroke. The SVG path strings are
 * parsed once, shifted into place horizontally and kept across recompositions. A coroutine
 * animates one progress value from 0 to 1, and each frame splits it into a fraction per letter
 * that sets how much of that outline is traced. The drawing is scaled uniformly to fit a 214 by 44
 * design box and centred. When system animations are turned off, the word appears complete at
 * once.
 */
package com.valvavio.app

import android.animation.ValueAnimator
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.PathMeasure
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.core.graphics.PathParser
import kotlinx.coroutines.delay
import kotlin.math.min

private val InkBlue = Color(0xFF245CFF)

private val LetterPaths = listOf(
    "M2 5V36H12C34 36 34 5 12 5Z",
    "M3 5H21M12 5V36M3 36H21",
    "M2 5L13 36L24 5",
    "M3 5H21M12 5V36M3 36H21",
    "M2 5V36H12C34 36 34 5 12 5Z",
    "M13 5C-2 5 -2 36 13 36C28 36 28 5 13 5Z",
    "M2 36V5L24 36V5"
)

/**
 * Horizontal position of each letter in design units, matched to LetterPaths by index, so both
 * lists must stay the same length.
 */
private val LetterOffsets = listOf(3f, 34f, 63f, 95f, 124f, 155f, 184f)

/**
 * Adds up every contour, because PathMeasure.length reports only the current contour.
 */
private fun totalLength(path: Path): Float {
    val measure = PathMeasure(path, false)
    var length = 0f
    do {
        length += measure.length
    } while (measure.nextContour())
    return length
}

private fun revealPath(source: Path, fraction: Float): Path {
    val output = Path()
    var remaining = totalLength(source) * fraction.coerceIn(0f, 1f)
    val measure = PathMeasure(source, false)
    // Copies contours in order until the length budget runs out. For example, contours of 31 and
    // 18 with 40 remaining give the whole first contour and 9 units of the second.
    while (remaining > 0f) {
        val length = measure.length
        val end = remaining.coerceAtMost(length)
        if (end > 0f) measure.getSegment(0f, end, output, true)
        remaining -= length
        if (!measure.nextContour()) break
    }
    return output
}

@Composable
fun ValvavioHandwriting(modifier: Modifier = Modifier, loop: Boolean = false) {
    val paths = remember {
        LetterPaths.mapIndexed { index, data ->
            requireNotNull(PathParser.createPathFromPathData(data)).also {
                it.transform(Matrix().apply { setTranslate(LetterOffsets[index], 0f) })
            }
        }
    }
    val progress = remember { Animatable(0f) }
    LaunchedEffect(loop) {
        // Follows the system animator setting by showing the finished drawing.
        if (!ValueAnimator.areAnimatorsEnabled()) return@LaunchedEffect progress.snapTo(1f)
        progress.snapTo(0f)
        while (true) {
            progress.animateTo(1f, tween(1250, easing = LinearEasing))
            if (loop) delay(700)
            if (!loop) break
            progress.snapTo(0f)
        }
    }
    Canvas(modifier.aspectRatio(214f / 44f)) {
        // A single scale keeps the letters in proportion, and dx and dy centre any leftover space
        // when the canvas is not exactly 214:44.
        val scale = min(size.width / 214f, size.height / 44f)
        val dx = (size.width - 214f * scale) / 2f
        val dy = (size.height - 44f * scale) / 2f
        withTransform({
            translate(dx, dy)
            scale(scale, scale, Offset.Zero)
        }) {
            paths.forEachIndexed { index, path ->
                val letter = (progress.value * 7f - index).coerceIn(0f, 1f)
                if (letter > 0f) drawPath(
                    revealPath(path, letter).asComposePath(),
                    InkBlue,
                    style = Stroke(1.1f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                )
            }
        }
    }
}
