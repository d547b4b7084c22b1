/*
 * Labels the save button by status: only "published" shows Publish now, and anything else shows
 * Save draft.
 */
package com.valvavio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable private fun RowScope.SaveButtonLabel(status: String) {
    Text(if (status == "published") "Publish now" else "Save draft")
}
