/*
 * Signs the member out locally and through the API.
 */
package com.valvavio.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal suspend fun logoutAccount(context: Context, avatar: MutableState<Bitmap?>) {
    try {
        AppSecurity.clear(context)
        ValvavioApi.logout()
    } finally {
        avatar.value = null
        MemberSession.clear()
    }
}
