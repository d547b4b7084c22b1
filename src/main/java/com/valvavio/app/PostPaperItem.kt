/*
 * Wraps one journal post in a full-width paper card and passes every shared state holder unchanged
 * to PostBody. Nothing here reads or writes that state. The card adds only layout and a stable
 * per-post identity. Search, paging, expansion, editing, image and deletion state therefore flow
 * through this function untouched.
 */
package com.valvavio.app

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/** One post of the list, drawn on a paper card and keyed by the post id. */
@Composable
internal fun PostPaperItem(
    post: JournalPost,
    scope: CoroutineScope,
    mode: MutableState<String>,
    busy: MutableState<Boolean>,
    author: MutableState<String>,
    search: MutableState<String>,
    profile: MutableState<JournalAuthor?>,
    posts: MutableState<List<JournalPost>>,
    hasMore: MutableState<Boolean>,
    nextPage: MutableIntState,
    message: MutableState<String>,
    expanded: MutableState<String>,
    detailId: MutableState<String?>,
    editing: MutableState<String?>,
    text: MutableState<String>,
    image: MutableState<Uri?>,
    removeImage: MutableState<Boolean>,
    deleteId: MutableState<String>
) {
    // key ties the remembered composition state inside the card to the post id. When posts are
    // inserted, removed or reordered, that state stays with its post rather than with its position
    // in the list.
    key(post.id) {
        // Horizontal padding is zero, so the card keeps the full width. A 6 dp gap above and below
        // separates neighbouring cards, which gives 12 dp between two adjacent posts.
        JournalPaper(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 6.dp),
            content = {
                PostBody(
                    post = post,
                    scope = scope,
                    mode = mode,
                    busy = busy,
                    author = author,
                    search = search,
                    profile = profile,
                    posts = posts,
                    hasMore = hasMore,
                    nextPage = nextPage,
                    message = message,
                    expanded = expanded,
                    detailId = detailId,
                    editing = editing,
                    text = text,
                    image = image,
                    removeImage = removeImage,
                    deleteId = deleteId
                )
            }
        )
    }
}
