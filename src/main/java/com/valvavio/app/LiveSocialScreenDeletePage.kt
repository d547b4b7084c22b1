/*
 * Deletes the page with the given id, then refreshes the screen state, and only then posts a
 * confirmation message.
 */
package com.valvavio.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun liveSocialScreenDeletePage(
    id: String,
    mode: MutableState<String>,
    author: MutableState<String>,
    posts: MutableState<List<JournalPost>>,
    profile: MutableState<JournalAuthor?>,
    nextPage: MutableIntState,
    hasMore: MutableState<Boolean>,
    message: MutableState<String>
) {
    // If delete throws, the exception leaves this function, so neither the refresh nor the message
    // runs.
    JournalApi.delete(id)
    liveSocialScreenRefresh(mode, author, posts, profile, nextPage, hasMore)
    message.value = "Page deleted."
}
