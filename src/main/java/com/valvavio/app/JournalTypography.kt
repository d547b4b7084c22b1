/*
 * Renders a journal note as Compose text whose font changes with the writing script. JournalBody
 * walks the body by code point and groups consecutive characters into runs by script. Each run is
 * wrapped in a span that picks one of the three private font families declared at the end, and the
 * Text node draws the assembled string.
 */
package com.valvavio.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

// Bundled fonts so every journal note has a font for each script inside the app
// instead of relying on the device's missing-glyph fallback.

// Shows a journal note. Latin, Arabic and Chinese (Han) script runs are put in
// separate spans so each is rendered with its own bundled font: Kalam for Latin,
// Gulzar for Arabic and Ma Shan Zheng for Chinese.
@Composable
fun JournalBody(body: String) {
    // The annotated string is rebuilt only when body changes, so recompositions with the same text
    // reuse it.
    val displayed = remember(body) {
        buildAnnotatedString {
            var runStart = 0
            // -1 means no script seen yet, and a run tagged -1 maps to the Latin family.
            var currentScript = -1
            fun appendRun(start: Int, end: Int, script: Int) {
                // Skips empty runs, such as the one flushed when the first script appears at index
                // 0.
                if (end <= start) return
                withStyle(SpanStyle(fontFamily = when (script) {
                    1 -> JournalPersian
                    2 -> JournalChinese
                    else -> JournalLatin
                })) {
                    append(body.substring(start, end))
                }
            }
            var index = 0
            while (index < body.length) {
                // Works on code points, so surrogate pairs such as rare Han ideographs stay whole,
                // and charCount advances the index by 1 or 2.
                val codepoint = Character.codePointAt(body, index)
                val script = when (Character.UnicodeScript.of(codepoint)) {
                    Character.UnicodeScript.ARABIC -> 1
                    Character.UnicodeScript.HAN -> 2
                    Character.UnicodeScript.LATIN -> 0
                    else -> -1 // common/other: inherit the surrounding script
                }
                // Neutral characters never start a run, so in "Hi 你好" the space stays with "Hi"
                // and the break falls at index 3.
                if (script >= 0 && script != currentScript) {
                    appendRun(runStart, index, currentScript)
                    runStart = index
                    currentScript = script
                }
                index += Character.charCount(codepoint)
            }
            // Flushes the last run, and an empty body appends nothing.
            appendRun(runStart, body.length, currentScript)
        }
    }
    // Base family is Latin; the spans above set the family per script run.
    // TextDirection.Content resolves the direction from the first strong character.
    Text(
        text = displayed,
        color = Color(0xFF204C90),
        fontSize = 15.sp,
        fontFamily = JournalLatin,
        lineHeight = 30.sp,
        style = TextStyle(textDirection = TextDirection.Content),
    )
}

/**
 * Top-level values are created once and shared by every JournalBody call.
 */
private val JournalLatin = FontFamily(Font(R.font.kalam_regular))

private val JournalPersian = FontFamily(Font(R.font.gulzar_regular))

private val JournalChinese = FontFamily(Font(R.font.ma_shan_zheng_regular))
