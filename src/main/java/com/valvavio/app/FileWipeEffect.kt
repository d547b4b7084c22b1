/*
 * Acts as a DisposableEffect cleanup result. It reads files.value only at disposal, so it wipes
 * whatever list is current then.
 */
package com.valvavio.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class FileWipeEffect(
    private val files: MutableState<List<SMFile>>
) : DisposableEffectResult {
    // Zero the attachment bytes held in memory when the effect leaves composition.
    override fun dispose() = files.value.forEach { it.bytes.fill(0) }
}
