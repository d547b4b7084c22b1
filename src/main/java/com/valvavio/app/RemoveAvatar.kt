/*
 * Deletes the server avatar; only if that call returns without throwing are the local image and
 * notice updated.
 */
package com.valvavio.app

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal suspend fun removeAvatar(avatar: MutableState<Bitmap?>, notice: MutableState<String>) {
    ValvavioServices.delete("/api/member/avatar")
    avatar.value = null
    notice.value = "Profile photo removed."
}
