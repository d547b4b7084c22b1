/*
 * Switches the feed to one post's owner by setting author and search to post.owner. It clears
 * profile, posts and hasMore so no stale entries show, then reloads through
 * liveSocialScreenRefresh.
 */
package com.valvavio.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun openAuthorJournal(post: JournalPost, mode: MutableState<String>, author: MutableState<String>, search: MutableState<String>, profile: MutableState<JournalAuthor?>, posts: MutableState<List<JournalPost>>, hasMore: MutableState<Boolean>, nextPage: MutableIntState) {

    author.value = post.owner
    search.value = post.owner
    profile.value = null
    posts.value = emptyList()
    hasMore.value = false

    liveSocialScreenRefresh(mode, author, posts, profile, nextPage, hasMore)
}
