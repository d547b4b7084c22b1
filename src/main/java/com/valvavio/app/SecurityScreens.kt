/*
 * Two Compose screens manage a local app lock: a settings card that turns an application password
 * and a biometric lock on or off, and a gate that lets the user past that lock. All settings
 * changes go through one AlertDialog whose mode is the `dialog` string ("password",
 * "remove-password", "biometric" or "application"). Changes made in that dialog are applied
 * through AppSecurity only after ValvavioApi.login accepts the account password. The gate unlocks
 * by biometrics or application password, or resets the lock after the account password is
 * verified. Both screens read lock state from AppSecurity and use a `busy` flag to disable input
 * while a coroutine runs.
 */
package com.valvavio.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.Color
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.launch

/**
 * Colour of the settings error message shown under the card when no dialog is open.
 */
internal val SecurityBlue = Color(0xFF245CFF)

@Composable
fun AccountSecuritySettings() {
    val context = LocalContext.current
    // Can be null; the dialog's biometric branch stops with an error in that case instead of
    // calling the API.
    val activity = AppSecurity.activity(context)
    val scope = rememberCoroutineScope()
    // remember reads AppSecurity only on first composition, so refresh() must re-read it after
    // each change or the button label and switch go stale.
    val passwordState = remember { mutableStateOf(AppSecurity.passwordEnabled(context)) }
    var passwordEnabled by passwordState
    val biometricState = remember { mutableStateOf(AppSecurity.biometricEnabled(context)) }
    var biometricEnabled by biometricState
    // An empty string means no dialog is shown; any other value picks the dialog's title, fields
    // and confirm path.
    val dialogState = remember { mutableStateOf("") }
    var dialog by dialogState
    val confirmPasswordState = remember { mutableStateOf("") }
    var confirmPassword by confirmPasswordState
    val newPasswordState = remember { mutableStateOf("") }
    var newPassword by newPasswordState
    val confirmNewPasswordState = remember { mutableStateOf("") }
    var confirmNewPassword by confirmNewPasswordState
    // Shared by the card and the dialog: shown under the card when `dialog` is empty, and inside
    // the dialog otherwise, so a message never appears twice.
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    // True while a login check runs; it disables the switch, text fields and both dialog buttons,
    // and blocks dismissal.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState

    // Called after every AppSecurity change so the Compose state matches what was stored.
    fun refresh() {
        passwordEnabled = AppSecurity.passwordEnabled(context)
        biometricEnabled = AppSecurity.biometricEnabled(context)
    }

    // Clears all entries and the old error so a new dialog never starts with text from an earlier
    // one.
    fun openDialog(type: String) {
        confirmPassword = ""
        newPassword = ""
        confirmNewPassword = ""
        error = ""
        dialog = type
    }

    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
            Text("Application security", fontSize = 18.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Start)
            Text(
                "Protect VALVAVIO on this device with an application password or biometrics. Your account password remains stored only on VALVAVIO servers.",
                fontSize = 13.sp,
                textAlign = TextAlign.Start
            )
            Button(
                onClick = {
                    when {
                        // Order matters: an existing password is always offered for removal first,
                        // even if biometrics are also on.
                        passwordEnabled -> openDialog("remove-password")
                        // With only biometrics on, the "application" notice opens. `dialog` is set
                        // directly rather than through openDialog, which would wipe this error.
                        biometricEnabled -> {
                            error = "Remove biometric lock before adding an application password."
                            dialog = "application"
                        }
                        else -> openDialog("password")
                    }
                },
                modifier = Modifier.fillMaxWidth().height(54.dp)
            ) { Text(if (passwordEnabled) "Remove application password" else "Add application password") }

            HorizontalDivider()

            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text("Biometric lock", fontWeight = FontWeight.Bold)
                    Text(if (AppSecurity.biometricAvailable(context)) "Use Android biometrics after opening VALVAVIO." else "No Android biometrics are enrolled on this device.", fontSize = 12.sp)
                }
                // Turning the switch on does not change `checked` by itself; it opens the
                // biometric dialog, and the switch flips only when refresh() runs after a
                // successful check.
                Switch(
                    checked = biometricEnabled,
                    enabled = !busy,
                    onCheckedChange = { enabled ->
                        if (enabled) {
                            if (!AppSecurity.biometricAvailable(context)) {
                                error = "Set up Android biometrics in device settings first."
                                // Leaves the callback with `dialog` still empty, so the message
                                // appears under the card.
                                return@Switch
                            }
                            error = ""
                            dialog = "biometric"
                        } else {
                            // Turning biometrics off needs no password check and takes effect at
                            // once.
                            AppSecurity.removeBiometric(context)
                            refresh()
                            error = ""
                        }
                    }
                )
            }
            // The detailed settings write the same dialog keys, including "remove-biometric".
            AccountSecuritySettingsContent(context, passwordState, biometricState, busyState, dialogState,
                confirmPasswordState, newPasswordState, confirmNewPasswordState, errorState)
        }
    }
    // Also shows a message left over after the dialog closes, such as the "application" notice
    // after OK.
    if (error.isNotBlank() && dialog.isEmpty()) Text(error, color = SecurityBlue, fontSize = 13.sp)

    if (dialog.isNotEmpty()) {
        // Tapping outside or pressing back is ignored while a check is running, so the coroutine's
        // results still land in an open dialog.
        AlertDialog(
            onDismissRequest = { if (!busy) dialog = "" },
            title = {
                Text(
                    when (dialog) {
                        "password" -> "Application password"
                        "biometric" -> "Enable biometric lock"
                        else -> "Confirm security change"
                    }
                )
            },
            text = {
                Column {
                    // Every mode shows the account password field, including the "application"
                    // notice.
                    Text("Confirm your original VALVAVIO account password.", fontSize = 13.sp)
                    OutlinedTextField(
                        value = confirmPassword,
                        onValueChange = { confirmPassword = it },
                        singleLine = true,
                        enabled = !busy,
                        visualTransformation = PasswordVisualTransformation(),
                        label = { Text("Original account password") }
                    )
                    // Only "password" mode asks for the new application password and its repeat.
                    if (dialog == "password") {
                        OutlinedTextField(
                            value = newPassword,
                            onValueChange = { newPassword = it },
                            singleLine = true,
                            enabled = !busy,
                            visualTransformation = PasswordVisualTransformation(),
                            label = { Text("New application password") }
                        )
                        OutlinedTextField(
                            value = confirmNewPassword,
                            onValueChange = { confirmNewPassword = it },
                            singleLine = true,
                            enabled = !busy,
                            visualTransformation = PasswordVisualTransformation(),
                            label = { Text("Repeat application password") }
                        )
                        Text("Use at least 8 characters.", fontSize = 12.sp)
                    }
                    // The theme's error colour is used inside the dialog; SecurityBlue is used
                    // only for the message under the card.
                    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        val selected = dialog
                        if (selected == "application") {
                            // The notice has nothing to verify, so OK only closes it; its error
                            // stays set and reappears under the card.
                            dialog = ""
                            return@TextButton
                        }
                        busy = true
                        error = ""
                        scope.launch {
                            // Falls back to the saved email when no member is signed in.
                            val email = MemberSession.email ?: AppSecurity.savedEmail(context)
                            when {
                                // Branches are tested in order, so both biometric cases are
                                // handled before the password-match check.
                                selected == "biometric" && activity == null -> {
                                    error = "Set up Android biometrics in device settings first."
                                }
                                selected == "biometric" -> {
                                    // Biometrics are enabled only after the server accepts the
                                    // email and account password, which are then passed to
                                    // AppSecurity.
                                    val result = ValvavioApi.login(email, confirmPassword)
                                    if (result.ok) {
                                        AppSecurity.saveBiometric(activity!!, email, confirmPassword, { refresh(); dialog = "" }, { error = it })
                                    } else {
                                        error = result.message
                                    }
                                }
                                // A mismatch is caught before any login call. For example,
                                // "abcd1234" against "abcd1235" shows this error and makes no
                                // network request.
                                selected == "password" && newPassword != confirmNewPassword -> {
                                    error = "The new passwords do not match."
                                }
                                // The same rule as AppSecurity.savePassword, checked before any login call.
                                selected == "password" && newPassword.length !in 8..128 -> {
                                    error = "Use at least 8 characters."
                                }
                                else -> {
                                    // Reached by "password" with matching entries and by
                                    // "remove-password"; both need the account password accepted
                                    // first.
                                    val result = ValvavioApi.login(email, confirmPassword)
                                    if (result.ok) {
                                        accountSecurityAction(selected, context, newPassword, email, confirmPassword)
                                        // Runs only on success, so a rejected password leaves the
                                        // dialog open with its message.
                                        refresh()
                                        dialog = ""
                                    } else {
                                        error = result.message
                                    }
                                }
                            }
                            // Runs after every branch, including errors, so the dialog becomes
                            // usable again.
                            busy = false
                        }
                    }
                ) {
                    // While the check runs, the button reads "Checking..." in place of "OK" or
                    // "Confirm".
                    Text(if (busy) "Checking..." else if (dialog == "application") "OK" else "Confirm")
                }
            },
            dismissButton = {
                TextButton(enabled = !busy, onClick = {
                    confirmPassword = ""
                    newPassword = ""
                    confirmNewPassword = ""
                    dialog = ""
                }) { Text("Cancel") }
            }
        )
    }
}

/**
 * Full-screen unlock. The three routes (biometric prompt, application password, account-password
 * reset) end in MemberSession.activate; failures
 * show a message and clear `busy` so the user can retry.
 */
@Composable
fun SecurityGate() {
    val context = LocalContext.current
    // When null, the biometric button is hidden even if biometrics are enabled and enrolled.
    val activity = AppSecurity.activity(context)
    val scope = rememberCoroutineScope()
    var password by remember { mutableStateOf("") }
    // When true, the password field checks the account password and a success clears all local
    // security settings.
    var reset by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Counts consecutive wrong application passwords. For example, two misses make it 2, and a
    // correct entry sets it back to 0.
    var failedAttempts by remember { mutableIntStateOf(0) }

    // Signs in with the stored credentials and opens the member session.
    suspend fun restore(credentials: Pair<String, String>) {
        // `first` is used as the email and `second` as the password, both for login and for
        // activating the session.
        val credentialResult = ValvavioApi.login(credentials.first, credentials.second)
        if (credentialResult.ok) {
            MemberSession.activate(credentials.first, credentials.second)
        } else {
            // The server's message is kept, with a hint appended. `busy` is cleared by the caller,
            // not here.
            error = "${credentialResult.message} Use your current account password if necessary."
        }
    }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(26.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(40.dp))
        // The header shows the saved email so the user knows which account is being unlocked.
        SectionHeader("PRIVATE ACCESS", "Unlock VALVAVIO.", AppSecurity.savedEmail(context))
        // All four conditions must hold. The button is hidden in reset mode so only the
        // account-password route is offered there.
        if (!reset && AppSecurity.biometricEnabled(context) && AppSecurity.biometricAvailable(context) && activity != null) {
            // `busy` is set before the prompt opens. The success callback clears it only after
            // restore finishes; the error callback clears it at once and shows the prompt's
            // message.
            Button(
                onClick = {
                    busy = true
                    error = ""
                    AppSecurity.unlockBiometric(
                        activity,
                        { credentials ->
                            scope.launch {
                                restore(credentials)
                                busy = false
                            }
                        },
                        {
                            busy = false
                            error = it
                        }
                    )
                },
                Modifier.fillMaxWidth().height(54.dp),
                enabled = !busy
            ) { Text("Use biometric unlock") }
            Spacer(Modifier.height(18.dp))
        }
        // The field appears in reset mode even when no application password is set, so a
        // biometric-only lock can still be reset.
        if (reset || AppSecurity.passwordEnabled(context)) {
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                singleLine = true,
                enabled = !busy,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                label = { Text(if (reset) "Current account password" else "Application password") },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(15.dp))
            Button(
                onClick = {
                    busy = true
                    error = ""
                    val entered = password
                    password = ""
                    scope.launch {
                        // `entered` is read before the field is cleared, so the check uses the
                        // typed value while the field is already empty.
                        if (reset) {
                            // Verifies against the signed-in member's email, or the saved one if
                            // there is none.
                            val email = MemberSession.email ?: AppSecurity.savedEmail(context)
                            val result = ValvavioApi.login(email, entered)
                            if (result.ok) {
                                // On success local security is cleared and the member is let in.
                                AppSecurity.clear(context)
                                MemberSession.activate(email, entered)
                                busy = false
                            } else {
                                error = result.message
                                busy = false
                            }
                        } else if (runCatching { AppSecurity.unlockPassword(context, entered) }.getOrNull()?.also { restore(it) } != null) {
                            // A wrong password fails the GCM tag check and lands in the branch below.
                            failedAttempts = 0
                            busy = false
                        } else {
                            failedAttempts++
                            error = "That application password is not correct."
                            busy = false
                        }
                    }
                },
                Modifier.fillMaxWidth().height(52.dp),
                enabled = !busy && password.isNotEmpty()
            ) { Text(if (busy) "Please wait..." else if (reset) "Verify and reset app lock" else "Unlock") }
        }
        Spacer(Modifier.height(14.dp))
        // Switching modes clears the typed password and any error, so text from one mode is never
        // submitted in the other.
        TextButton(enabled = !busy, onClick = { reset = !reset; password = ""; error = "" }) {
            Text(if (reset) "Back to private unlock" else "Forgot app password?")
        }
        // Shown only in reset mode, to state what a successful check does.
        if (reset) Text("Verifying your account resets local security settings.", fontSize = 12.sp)
        // Messages from all three routes share this one line.
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
    }
}
