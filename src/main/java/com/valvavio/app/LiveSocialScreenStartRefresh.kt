/*
 * Passes the screen's shared state holders straight to liveSocialScreenRefresh, with no reset or
 * checks of its own before that refresh runs.
 */
package com.valvavio.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun liveSocialScreenStartRefresh(
    mode: MutableState<String>,
    author: MutableState<String>,
    posts: MutableState<List<JournalPost>>,
    profile: MutableState<JournalAuthor?>,
    nextPage: MutableIntState,
    hasMore: MutableState<Boolean>
) {
    liveSocialScreenRefresh(mode, author, posts, profile, nextPage, hasMore)
}
