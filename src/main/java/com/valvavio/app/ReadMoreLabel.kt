/*
 * Picks the expand/collapse button text for one post by comparing the shared expanded-post id with
 * this post's id.
 */
package com.valvavio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Label of the button that expands or collapses a post; [expanded] holds the id of the expanded post. */
@Composable
internal fun RowScope.ReadMoreLabel(
    post: JournalPost,
    expanded: MutableState<String>
) {
    // Only a post whose id equals the stored id reads "Read less". For example, stored "a1" and
    // post id "b2" gives "Read more".
    Text(
        text = if (expanded.value == post.id) "Read less" else "Read more"
    )
}
