/*
 * Picks the image button's text from whether an image Uri is held, and reading image.value here
 * makes the label recompose when that state changes.
 */
package com.valvavio.app

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.liveSocialScreenImageButtonLabel(image: MutableState<Uri?>) {
    // A null value means no image has been chosen yet.
    Text(if (image.value == null) "Attach image" else "Change selected image")
}
