/*
 * Renders the account security section of the settings screen as three groups (app password,
 * biometric lock and automatic lock), all driven by state holders the caller passes in. None of
 * the buttons changes security settings itself. Each clears the text fields and the notice, then
 * writes an action key ("password", "remove-password", "biometric" or "remove-biometric") into
 * dialog for whatever reads that state to act on. While busy is true, every button is disabled.
 */
package com.valvavio.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The function keeps no remembered state of its own, so whatever it writes lasts only as long as
 * the caller keeps the same MutableState instances across recompositions.
 */
@Composable
internal fun AccountSecuritySettingsContent(
    context: Context,
    passwordEnabled: MutableState<Boolean>,
    biometricEnabled: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    dialog: MutableState<String>,
    current: MutableState<String>,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    notice: MutableState<String>
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("Application password", fontSize = 16.sp)
            Text(
                if (passwordEnabled.value) {
                    "Enabled"
                } else {
                    "Not configured"
                },
                color = SecurityBlue,
                fontSize = 12.sp
            )
            // The three input fields and the notice are reset before the dialog key is set, so
            // text or a message left over from an earlier dialog never appears in the new one.
            OutlinedButton(
                onClick = {
                    current.value = ""
                    password.value = ""
                    confirmation.value = ""
                    notice.value = ""
                    dialog.value = "password"
                },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    if (passwordEnabled.value) {
                        "Change app password"
                    } else {
                        "Set app password"
                    }
                )
            }
            // The remove option appears only while a password is enabled, so the "remove-password"
            // key can only be set when there is a password to remove.
            if (passwordEnabled.value) {
                TextButton(
                    onClick = {
                        current.value = ""
                        password.value = ""
                        confirmation.value = ""
                        notice.value = ""
                        dialog.value = "remove-password"
                    },
                    enabled = !busy.value
                ) {
                    Text(
                        "Remove app password",
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
            HorizontalDivider()
            Spacer(Modifier.height(14.dp))

            Text("Biometric lock", fontSize = 16.sp)
            Text(
                if (biometricEnabled.value) {
                    "Enabled"
                } else {
                    "Unlock with device biometrics"
                },
                color = SecurityBlue,
                fontSize = 12.sp
            )
            // Both the label and the dialog key follow the current biometric state: when it is on,
            // the button sets "remove-biometric", and when it is off, it sets "biometric". When
            // biometrics are already on, the button stays enabled even if
            // AppSecurity.biometricAvailable would return false, so the user can still turn them
            // off. For example, with biometrics off, not busy and no biometrics available, the
            // button is disabled.
            OutlinedButton(
                onClick = {
                    current.value = ""
                    password.value = ""
                    confirmation.value = ""
                    notice.value = ""
                    dialog.value = if (biometricEnabled.value) {
                        "remove-biometric"
                    } else {
                        "biometric"
                    }
                },
                enabled = !busy.value &&
                    (
                        biometricEnabled.value ||
                            AppSecurity.biometricAvailable(context)
                    ),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    if (biometricEnabled.value) {
                        "Disable biometrics"
                    } else {
                        "Enable biometrics"
                    }
                )
            }
            HorizontalDivider()
            Spacer(Modifier.height(14.dp))

            Text("Automatic lock", fontSize = 16.sp)
            // The hint depends on whether any lock exists. For example, with the password off and
            // biometrics on, the second message is shown.
            Text(
                if (!passwordEnabled.value && !biometricEnabled.value) {
                    "Set a password or enable biometrics to activate."
                } else {
                    "Locks when the application enters the background."
                },
                fontSize = 12.sp
            )
            Spacer(Modifier.height(10.dp))
            // MemberSession.clear() runs directly from the click rather than through the dialog
            // key. The button is enabled only when not busy and at least one lock method is on.
            // For example, with the password off and biometrics on, it is enabled.
            OutlinedButton(
                onClick = {
                    MemberSession.clear()
                },
                enabled = !busy.value && (
                    passwordEnabled.value || biometricEnabled.value
                ),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Lock now")
            }
            Text("Saved access is encrypted on this device.", fontSize = 12.sp)
        }
}
