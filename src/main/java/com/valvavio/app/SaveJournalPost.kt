/*
 * Saves a journal post through JournalApi, then clears the compose form's state, sets a status
 * message and refreshes the feed using the caller's paging state.
 */
package com.valvavio.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun saveJournalPost(
    context: Context,
    id: String?,
    content: String,
    status: String,
    imageUri: Uri?,
    removeImage: Boolean,
    composeText: MutableState<String>,
    editingId: MutableState<String?>,
    selectedImage: MutableState<Uri?>,
    shouldRemoveImage: MutableState<Boolean>,
    message: MutableState<String>,
    feedMode: MutableState<String>,
    selectedAuthorId: MutableState<String>,
    posts: MutableState<List<JournalPost>>,
    profile: MutableState<JournalAuthor?>,
    nextPage: MutableIntState,
    hasMore: MutableState<Boolean>,
) {
    // The save runs first, so if it throws, the later lines are skipped and the typed text and
    // chosen image stay in the form.
    JournalApi.save(context.contentResolver, id, content, status, imageUri, removeImage)
    composeText.value = ""
    editingId.value = null
    selectedImage.value = null
    shouldRemoveImage.value = false
    // Any status other than exactly "published", such as "draft", reports a saved draft.
    message.value = if (status == "published") "Published successfully." else "Draft saved."
    liveSocialScreenRefresh(feedMode, selectedAuthorId, posts, profile, nextPage, hasMore)
}
