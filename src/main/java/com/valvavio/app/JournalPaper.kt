/*
 * Draws a paper-style card: a clipped, gradient-filled, bordered Box whose background Canvas
 * paints binder holes with ring outlines down the left edge and a faint margin line, with the
 * caller's content laid out in a Column on top of it.
 */
package com.valvavio.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
fun JournalPaper(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // The left corners are 7dp and the right ones 12dp; clip and border share this shape so the
    // outline follows the clipped edge.
    val shape = RoundedCornerShape(topStart = 7.dp, topEnd = 12.dp, bottomEnd = 12.dp, bottomStart = 7.dp)
    Box(
        modifier = modifier
            .clip(shape)
            .background(Brush.linearGradient(listOf(Color(0xFFFFFDF7), Color(0xFFFFFCF5), Color(0xFFF8F4EB))))
            .border(1.dp, Color(0xFFE9E2D7), shape)
    ) {
        // matchParentSize keeps the canvas out of the Box's own sizing, so the Column alone sets
        // the height and the decoration fills it.
        Canvas(modifier = Modifier.matchParentSize()) {
            // Binder holes and rings along the left edge, then a margin line
            val pitch = 26.dp.toPx()
            // Holes start 21dp down and repeat every pitch until they come within 12dp of the
            // bottom; for example, at 1px per dp and a 100px height, centres fall at 21, 47 and
            // 73.
            var y = 21.dp.toPx()
            while (y < size.height - 12.dp.toPx()) {
                drawCircle(
                    Color(0xFFD5D0C6),
                    radius = 4.dp.toPx(),
                    center = Offset(14.dp.toPx(), y)
                )
                drawCircle(
                    Color(0xFF9EA9B9),
                    radius = 2.5.dp.toPx(),
                    center = Offset(14.dp.toPx(), y)
                )
                // The ring outline spans x 1–16dp around the hole, and its gradient covers the
                // same 8dp band so every ring is shaded alike.
                drawOval(
                    Brush.verticalGradient(
                        listOf(Color(0xFF758396), Color(0xFFE3E8EE), Color(0xFF8491A2)),
                        startY = y - 4.dp.toPx(),
                        endY = y + 4.dp.toPx()
                    ),
                    topLeft = Offset(1.dp.toPx(), y - 4.dp.toPx()),
                    size = Size(15.dp.toPx(), 8.dp.toPx()),
                    style = Stroke(2.dp.toPx())
                )
                y += pitch
            }
            // The 28% alpha keeps the full-height margin line faint.
            drawLine(
                color = Color(0xFFD9C8B8).copy(alpha = 0.28f),
                start = Offset(23.dp.toPx(), 0f),
                end = Offset(23.dp.toPx(), size.height),
                strokeWidth = 0.7.dp.toPx()
            )
        }
        // Declared after the Canvas, so the content draws over the decoration.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 5.dp, end = 2.dp, bottom = 5.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
}
