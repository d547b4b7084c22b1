/*
 * Renders an editable social profile card for the signed-in member, and renders nothing when
 * MemberSession has no email. A LaunchedEffect fetches the profile into remembered state keyed on
 * the email, so switching members discards any edits and fetches again. The ready flag gates the
 * form and becomes true only after a successful fetch. Otherwise a Retry button increments the
 * reload counter, which reruns the effect. Saving trims both fields, sets loading, and passes the
 * values and state holders to socialIdentitySave in a coroutine tied to the composition.
 */
package com.valvavio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

@Composable
fun SocialIdentity() {
    val scope = rememberCoroutineScope()
    // A null email returns before any state is remembered, so the card does not appear for a
    // signed-out session.
    val email = MemberSession.email ?: return
    val name = remember(email) { mutableStateOf("") }
    val bio = remember(email) { mutableStateOf("") }
    val loading = remember(email) { mutableStateOf(true) }
    val ready = remember(email) { mutableStateOf(false) }
    val message = remember(email) { mutableStateOf("") }
    // The counter's value only matters as an effect key, so incrementing it from 0 to 1 restarts
    // the fetch.
    val reload = remember(email) { mutableIntStateOf(0) }
    val charcoal = Color(0xFF172033)
    val slate = Color(0xFF788396)
    val blue = Color(0xFF245CFF)

    // Reloads the profile whenever the member changes or a retry is requested
    LaunchedEffect(email, reload.intValue) {
        // This resets the message so a stale error from an earlier attempt is cleared when a retry
        // starts.
        loading.value = true
        message.value = ""
        try {
            // A response that has no "profile" object throws and lands in the generic catch below.
            val profile = ValvavioServices.get("/api/member/profile").getJSONObject("profile")
            // optString yields an empty string for a missing key, so an absent name or bio shows
            // as an empty field instead of failing.
            name.value = profile.optString("display_name")
            bio.value = profile.optString("bio")
            ready.value = true
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a key change or leaving composition stops the
            // effect quietly instead of showing the error message.
            throw error
        } catch (_: Exception) {
            ready.value = false
            message.value = "Social profile unavailable."
        } finally {
            // This runs on success, failure and cancellation alike, so the form and Retry button
            // are never left hidden behind a loading state.
            loading.value = false
        }
    }

    OutlinedCard(
        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.outlinedCardColors(containerColor = Color.White)) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Social Identity.", fontFamily = FontFamily.Serif, fontSize = 25.sp, color = charcoal)
            Text("Your identity in the private journal.", fontSize = 12.sp, color = slate)
            if (ready.value) {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it.take(60) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading.value,
                    label = { Text("Display name") },
                    singleLine = true)
                OutlinedTextField(
                    value = bio.value,
                    onValueChange = { bio.value = it.take(500) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading.value,
                    label = { Text("Biography") },
                    placeholder = { Text("A few words about you") },
                    minLines = 4,
                    maxLines = 8,
                    supportingText = { socialIdentityBioSupporting(bio) })
                // The button's enabled check uses isNotBlank, so a name made only of spaces cannot
                // be saved, which matches the trimmed value sent.
                Button(
                    onClick = {
                        val cleanName = name.value.trim()
                        val cleanBio = bio.value.trim()
                        loading.value = true
                        message.value = ""
                        scope.launch {
                            socialIdentitySave(cleanName, cleanBio, name, bio, message, loading)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading.value && name.value.isNotBlank()
                ) { Text("Save social profile and publish") }
                Text(
                    "Your name and biography are publicly visible on your published social profile.",
                    fontSize = 11.sp, color = slate)
            } else if (!loading.value) {
                TextButton(onClick = { reload.intValue++ }) { Text("Retry") }
            }
            // The indicator covers both the initial fetch and any save in progress, since both
            // share the loading flag.
            if (loading.value) ValvavioLoading(modifier = Modifier.fillMaxWidth())
            if (message.value.isNotBlank()) Text(message.value, fontSize = 12.sp, color = blue)
        }
    }
}

// Counts the biography against its 500-character limit.
@Composable
private fun socialIdentityBioSupporting(bio: MutableState<String>) {
    Text("${bio.value.length}/500")
}

// Saves the name and biography, then shows what the server kept.
private suspend fun socialIdentitySave(
    cleanName: String,
    cleanBio: String,
    name: MutableState<String>,
    bio: MutableState<String>,
    message: MutableState<String>,
    loading: MutableState<Boolean>
) {
    try {
        val profile = ValvavioServices.post(
            "/api/member/profile",
            JSONObject().put("display_name", cleanName).put("bio", cleanBio)
        ).getJSONObject("profile")
        name.value = profile.optString("display_name")
        bio.value = profile.optString("bio")
        message.value = "Social profile saved."
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        message.value = error.message ?: "Unable to save social profile."
    } finally {
        loading.value = false
    }
}
