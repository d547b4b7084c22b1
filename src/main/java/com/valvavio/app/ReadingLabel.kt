/*
 * Shows a progress label while the shared reading flag is true, and otherwise prompts the user to
 * select encrypted attachments.
 */
package com.valvavio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ReadingLabel(private val reading: MutableState<Boolean>) {
  @Composable
  fun RowScope.Content() {
    Text(if (reading.value) "Reading files…" else "Select encrypted attachments")
  }
}
