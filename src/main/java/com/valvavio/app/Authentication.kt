/*
 * Renders two Compose screens for member authentication: a sign-in form and a signed-in account
 * view with sign-out. The sign-in form keeps email, password, visibility, busy and error text in
 * remembered state. Its button is enabled only for a trimmed email ending in the member domain
 * plus a non-empty password; it then calls ValvavioApi.login in a coroutine and, on success, hands
 * the credentials to MemberSession.activate before calling onSuccess. The account screen shows
 * MemberSession.email, and sign-out calls AppSecurity.clear and ValvavioApi.logout, always clearing
 * MemberSession afterwards. On both screens a busy flag disables the controls while the coroutine
 * runs.
 */
package com.valvavio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun MemberLoginScreen(onSuccess: () -> Unit = {}) {
    // Values held with remember survive recomposition but reset when the composable leaves
    // composition.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    SectionHeader("MEMBERS ONLY", "Welcome back.", "Sign in to your private VALVAVIO account.")
    val controlsEnabled = !busy.value
    val textFieldShape = RoundedCornerShape(13.dp)
    // Each edit to either field clears the error, so a failure message disappears as soon as the
    // user types.
    OutlinedTextField(value = email.value, onValueChange = { email.value = it; error.value = "" },
        modifier = Modifier.fillMaxWidth(), singleLine = true, shape = textFieldShape,
        enabled = controlsEnabled,
        label = { Text("Email") },
        placeholder = { Text("Email address") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, autoCorrectEnabled = false))
    Spacer(Modifier.height(15.dp))
    OutlinedTextField(value = password.value, onValueChange = { password.value = it; error.value = "" },
        modifier = Modifier.fillMaxWidth(), singleLine = true, shape = textFieldShape,
        enabled = controlsEnabled,
        label = { Text("Password") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, autoCorrectEnabled = false),
        visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                // The icon shows the action a tap performs: VisibilityOff while the password is
                // shown, Visibility while it is masked.
                Icon(
                    if (passwordVisible.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                    contentDescription = if (passwordVisible.value) "Hide password" else "Show password"
                )
            }
        })

    // The spacer and message appear only while error text is non-empty, so the layout grows only
    // after a failed sign-in.
    if (error.value.isNotEmpty()) {
        Spacer(Modifier.height(12.dp))
        Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
    }

    Spacer(Modifier.height(24.dp))
    // Only member addresses of the organisation may sign in
    val canSignIn = !busy.value && email.value.trim().endsWith("@members.example", ignoreCase = true) && password.value.isNotEmpty()
    Button(
        onClick = {
            busy.value = true
            error.value = ""
            scope.launch {
                try {
                    // The fields are disabled while busy, so the values read here match those
                    // checked by canSignIn; login and activate trim the email.
                    val result = ValvavioApi.login(email.value, password.value)
                    if (result.ok) {
                        // Activation must come before the password is cleared because it reads
                        // password.value; clearing it afterwards removes the password from screen
                        // state before onSuccess runs.
                        MemberSession.activate(email.value, password.value)
                        password.value = ""
                        onSuccess()
                    } else {
                        // A failed result, including an unreachable service, shows its message
                        // under the form.
                        error.value = result.message
                    }
                } finally {
                    // This runs whether login returns or throws, so the controls are re-enabled in
                    // both cases.
                    busy.value = false
                }
            }
        }, enabled = canSignIn, modifier = Modifier.fillMaxWidth().height(54.dp), shape = textFieldShape
    ) {
        // While busy, the label is replaced by the loading indicator.
        if (busy.value) ValvavioButtonLoading() else Text("Sign in", fontSize = 15.sp)
    }
    Spacer(Modifier.height(24.dp))
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.Lock, null, modifier = Modifier.size(17.dp), tint = Blue)
        Spacer(Modifier.width(8.dp))
        Text("Secure connection. Private by design.", color = Muted, fontSize = 12.sp)
    }
}

@Composable
fun AuthenticatedAccountScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val controlsEnabled = !busy.value
    // The subtitle falls back to an empty string when MemberSession.email is null.
    SectionHeader("PRIVATE MEMBERSHIP", "Your account.", MemberSession.email.orEmpty())
    ServiceCard("Member account", "Signed in to VALVAVIO", Icons.Outlined.Person)
    Spacer(Modifier.height(18.dp))
    OutlinedButton(
        onClick = {
            busy.value = true
            scope.launch {
                try {
                    // AppSecurity.clear runs before logout; if it throws, logout is skipped.
                    AppSecurity.clear(context)
                    ValvavioApi.logout()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // A failed clear or logout still ends the local session below.
                } finally {
                    // Clearing the session in finally ends the local session even when clearing or
                    // logout fails.
                    MemberSession.clear()
                    busy.value = false
                }
            }
        },
        enabled = controlsEnabled,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(13.dp)
    ) { Text(if (busy.value) "Signing out..." else "Sign out") }
}
