/*
 * Draws the signed-in account card with the avatar or an initial, the member email, and photo
 * actions. The avatar, busy and confirmRemove values are MutableState parameters, so reading them
 * here makes this column recompose when they change. Picking a photo goes through safeLaunch with
 * the picker launcher, limited to JPEG, PNG and WebP types. The remove button deletes nothing
 * itself; it only sets confirmRemove to true.
 */
package com.valvavio.app

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.LiveAccountContent(
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    context: Context,
    avatar: MutableState<Bitmap?>,
    busy: MutableState<Boolean>,
    confirmRemove: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Image returns Unit, so the elvis fallback runs only when avatar.value is null and draws
        // a same-size 100dp circular placeholder.
        avatar.value?.let { image ->
            Image(
                bitmap = image.asImageBitmap(),
                contentDescription = "Profile photo",
                modifier = Modifier.size(100.dp).clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        } ?: Box(
            modifier = Modifier.size(100.dp).clip(CircleShape).background(Color(0xFFEAF0FF)),
            contentAlignment = Alignment.Center
        ) {
            // Shows the first character of the email, uppercased; an email starting with "k" shows
            // "K", and a null or empty email shows an empty string.
            Text(MemberSession.email.orEmpty().take(1).uppercase(), color = AccountBlue, fontSize = 36.sp)
        }
        Spacer(Modifier.height(16.dp))
        Text(MemberSession.email.orEmpty(), fontSize = 16.sp, fontWeight = FontWeight.Medium)
        Text("VALVAVIO MEMBER ACCOUNT", color = AccountBlue, fontSize = 10.sp)
        Spacer(Modifier.height(14.dp))
        // Both photo buttons are disabled while busy.value is true, so no new pick or removal can
        // be started.
        OutlinedButton(
            onClick = {
                safeLaunch(
                    picker,
                    context,
                    arrayOf("image/jpeg", "image/png", "image/webp")
                )
            },
            enabled = !busy.value
        ) {
            Text("Edit Profile Photo →")
        }
        // Remove is offered only when an avatar bitmap is present.
        if (avatar.value != null) {
            TextButton(onClick = { confirmRemove.value = true }, enabled = !busy.value) {
            Text("Remove Photo", color = Color(0xFFFF3B30))
            }
        }
    }
}
