/*
 * Loads the avatar into the shared state by delegating to loadAvatar.
 */
package com.valvavio.app

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal suspend fun loadAvatarOnEntry(avatar: MutableState<Bitmap?>) {
    loadAvatar({ avatar.value }, { avatar.value = it })
}
