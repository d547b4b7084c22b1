/*
 * Shows the send button's caption, switching to progress wording while busy is true.
 */
package com.valvavio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.SendButtonLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "Encrypting and sending…" else "Send Secure Message")
}
