/*
 * Passes upload percentages into the shared progress state that the attachments view draws.
 */
package com.valvavio.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Applies the progress only while a send is running and the progress bar is shown.
internal fun updateUploadProgress(
    percent: Int,
    busyState: MutableState<Boolean>,
    uploadProgressState: MutableIntState,
) {
    // A negative value hides the bar, so late callbacks cannot bring it back.
    if (busyState.value && uploadProgressState.intValue >= 0) uploadProgressState.intValue = percent
}
