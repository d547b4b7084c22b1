/*
 * Reruns liveSocialScreenRefresh on the current state as it is, without first resetting author,
 * posts or profile the way the email and clear variants do.
 */
package com.valvavio.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun liveSocialScreenReload(
    mode: MutableState<String>,
    author: MutableState<String>,
    posts: MutableState<List<JournalPost>>,
    profile: MutableState<JournalAuthor?>,
    nextPage: MutableIntState,
    hasMore: MutableState<Boolean>
) {
    liveSocialScreenRefresh(mode, author, posts, profile, nextPage, hasMore)
}
