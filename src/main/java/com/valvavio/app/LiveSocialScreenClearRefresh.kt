/*
 * Clears the author filter and search text, and empties the profile, posts and more-pages flag,
 * then refreshes.
 */
package com.valvavio.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun liveSocialScreenClearRefresh(
    author: MutableState<String>,
    search: MutableState<String>,
    profile: MutableState<JournalAuthor?>,
    posts: MutableState<List<JournalPost>>,
    hasMore: MutableState<Boolean>,
    mode: MutableState<String>,
    nextPage: MutableIntState
) {
    // Search is cleared here but is not passed to the refresh, while mode and nextPage are passed
    // along without being reset.
    author.value = ""
    search.value = ""
    profile.value = null
    posts.value = emptyList()
    hasMore.value = false
    liveSocialScreenRefresh(mode, author, posts, profile, nextPage, hasMore)
}
