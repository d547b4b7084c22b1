/*
 * Pairs a tab's display title with its icon image.
 */
package com.valvavio.app

import androidx.compose.ui.graphics.vector.ImageVector

data class ValvavioTab(val title: String, val icon: ImageVector)
