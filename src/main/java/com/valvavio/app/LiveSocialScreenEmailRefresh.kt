/*
 * Switches the screen to the author given by email, then refreshes.
 */
package com.valvavio.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun liveSocialScreenEmailRefresh(
    email: String,
    author: MutableState<String>,
    posts: MutableState<List<JournalPost>>,
    profile: MutableState<JournalAuthor?>,
    hasMore: MutableState<Boolean>,
    mode: MutableState<String>,
    nextPage: MutableIntState
) {
    // The old posts, profile and more-pages flag are cleared before the suspend refresh call, so
    // the previous author's data is gone while that call is pending.
    author.value = email
    posts.value = emptyList()
    profile.value = null
    hasMore.value = false
    liveSocialScreenRefresh(mode, author, posts, profile, nextPage, hasMore)
}
