/*
 * Hands the paging state to liveSocialScreenLoadMore unchanged; unlike the refresh wrappers, mode
 * and profile are not passed.
 */
package com.valvavio.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun liveSocialScreenStartLoadMore(
    hasMore: MutableState<Boolean>,
    author: MutableState<String>,
    nextPage: MutableIntState,
    posts: MutableState<List<JournalPost>>
) {
    liveSocialScreenLoadMore(hasMore, author, nextPage, posts)
}
