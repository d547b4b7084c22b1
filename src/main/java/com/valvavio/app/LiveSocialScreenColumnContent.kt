/*
 * Renders the form for writing a new journal entry or editing an existing one. It has a title, a
 * text field capped at 5000 characters, controls to pick and remove a photo, one submit button per
 * status, and a cancel action. All form state lives in MutableState holders owned by the caller.
 * Every control except cancel is disabled while busy is true. Submitting copies the form values
 * and hands the work to scope.task, which runs saveJournalPost.
 */
package com.valvavio.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.LiveSocialScreenColumnContent(picker: ManagedActivityResultLauncher<Array<String>, Uri?>, context: Context, editing: MutableState<String?>, text: MutableState<String>, busy: MutableState<Boolean>, image: MutableState<Uri?>, removeImage: MutableState<Boolean>, scope: CoroutineScope, message: MutableState<String>, mode: MutableState<String>, author: MutableState<String>, posts: MutableState<List<JournalPost>>, profile: MutableState<JournalAuthor?>, nextPage: MutableIntState, hasMore: MutableState<Boolean>) {
  Column(Modifier.padding(16.dp)) {

    // A non-null editing value is the id of the post being edited; null means a new entry and
    // selects the first title.
    when(editing.value){
        null -> "A page from your private journal"
        else -> "Edit your perspective"
    }.also {
        Text(it, fontSize = 21.sp, fontFamily = FontFamily.Serif)
    }
    Spacer(Modifier.height(12.dp))
    // Extra input is cut by take, so pasting 6000 characters keeps only the first 5000, and the
    // counter below then shows 5000/5000.
    OutlinedTextField(text.value, { text.value = it.take(5000) }, Modifier.fillMaxWidth(), enabled = !busy.value, placeholder = { Text("What did you notice? Stay within living memory...")
}, minLines = 6)
    Text("${text.value.length}/5000", fontSize = 11.sp)

    // safeLaunch opens the picker limited to JPEG, PNG and WebP.
    TextButton({ safeLaunch(picker, context, arrayOf("image/jpeg", "image/png", "image/webp")) }, enabled = !busy.value) {


        Text(
            if (image.value == null) "Select photo" else "Change photo"
        )
    }
    // In edit mode this also shows with no new image picked; it sets removeImage so the next
    // submit passes remove = true.
    if (image.value != null || editing.value != null) TextButton({
        image.value = null
        removeImage.value = true
    }, enabled = !busy.value) {
        Text("Remove photo")
    }
    image.value?.let { Text("Image selected", color = SocialBlue) }

    // Each list string becomes the status argument to saveJournalPost; any value other than "draft"
    // gets the publish label.
    listOf("draft", "published").forEach {
        Button({
            // The form is read when the button is clicked, before the task starts
            val uri = image.value
            val body = text.value
            val editId = editing.value
            val remove = removeImage.value
            scope.task(busy, message) {
                saveJournalPost(context, editId, body, it, uri, remove, text, editing, image, removeImage, message, mode, author, posts, profile, nextPage, hasMore)
            }
        }, Modifier.fillMaxWidth(), enabled = !busy.value && text.value.isNotBlank()) {

                when (it) {
                    "draft" -> "Save Draft"
                    else -> "Publish to Journal"
                }.let {
                    Text(it)
                }
        }
    }
    // Cancel also resets removeImage to false, so a later new post does not carry a removal flag
    // from the edit.
    if (editing.value != null) TextButton({
        editing.value = null
        text.value = ""
        image.value = null
        removeImage.value = false

    }) {
        Text("Cancel Edit")
    }
  }
}
