/*
 * Maps a dialog action key to the matching AppSecurity call. Only "password" uses newPassword,
 * email and secret. Any other key, including "biometric", matches no branch and does nothing.
 */
package com.valvavio.app

import android.content.Context

internal suspend fun accountSecurityAction(
    action: String,
    context: Context,
    newPassword: String,
    email: String,
    secret: String
) {
        when (action) {
            "password" -> AppSecurity.savePassword(
                context,
                newPassword,
                email,
                secret
            )

            "remove-password" -> AppSecurity.removePassword(context)

            "remove-biometric" -> AppSecurity.removeBiometric(context)
        }
}
