/*
 * Renders one journal post as a card inside a caller's column, driven by Compose state that the
 * caller hands in and also reads. What appears depends on two strings: post.status ("published"
 * unlocks the avatar, image, details and share) and mode.value ("Explore" or "My Journal"). The
 * buttons only write shared state: expanded, detailId, the edit fields or deleteId. The one
 * exception is the Explore button, which launches openAuthorJournal through scope.task. Each
 * button that passes busy stays disabled while busy.value is true.
 */
package com.valvavio.app

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope

/**
 * The class keeps no state of its own. Every MutableState is owned by the caller, so each write
 * here is seen by whatever else reads that state.
 */
internal class LiveSocialScreenPageContent(
    private val post: JournalPost,
    private val scope: CoroutineScope,
    private val mode: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val author: MutableState<String>,
    private val search: MutableState<String>,
    private val profile: MutableState<JournalAuthor?>,
    private val posts: MutableState<List<JournalPost>>,
    private val hasMore: MutableState<Boolean>,
    private val nextPage: MutableIntState,
    private val message: MutableState<String>,
    private val expanded: MutableState<String>,
    private val detailId: MutableState<String?>,
    private val editing: MutableState<String?>,
    private val text: MutableState<String>,
    private val image: MutableState<Uri?>,
    private val removeImage: MutableState<Boolean>,
    private val deleteId: MutableState<String>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Only published posts show the avatar. Any other status gets no avatar, thumbnail,
            // details or share controls.
            if (post.status == "published") JournalImage(post.id, "avatar", Modifier.size(44.dp).clip(CircleShape))
            VerifiedSender(post.owner, post.badge)
            Text(
                "FROM THE PRIVATE JOURNAL",
                color = Color(0xFF8B847B),
                fontSize = 8.sp,
                letterSpacing = 1.4.sp
            )
            // In Explore mode this runs openAuthorJournal with the shared state, passing busy and
            // message to scope.task.
            if (mode.value == "Explore") {
                TextButton({ scope.task(busy, message) { openAuthorJournal(post, mode, author, search, profile, posts, hasMore, nextPage) } }, enabled = !busy.value) {
                    Text("My Journal", color = SuccessGreen)
                }
            }
            // created is read as epoch milliseconds and printed as a local date in the device
            // zone, for example 0 gives 1970-01-01 in UTC.
            Text(
                Instant.ofEpochMilli(post.created).atZone(ZoneId.systemDefault()).toLocalDate().toString(),
                color = Muted,
                fontSize = 11.sp
            )
            Spacer(Modifier.height(12.dp))
            // Long posts are cut to 450 characters until expanded
            JournalBody(
                if (expanded.value == post.id) post.body else post.body.take(450) + if (post.body.length > 450) "…" else ""
            )
            // A 451-character body shows 450 characters plus "…" and this button. A body of
            // exactly 450 characters is shown whole, with no button.
            if (post.body.length > 450) {
                // Collapsing writes "" rather than null, since any value other than post.id counts
                // as collapsed. Because expanded is shared, expanding this post collapses any
                // other.
                TextButton({ expanded.value = if (expanded.value == post.id) "" else post.id }) {
                    Text(
                        if (expanded.value == post.id) "Show less" else "Expand",
                        color = SuccessGreen
                    )
                }
            }
            // The thumbnail needs both the image flag and published status.
            if (post.image && post.status == "published") JournalImage(post.id, "thumbnail", Modifier.fillMaxWidth().heightIn(max = 280.dp).clip(RoundedCornerShape(8.dp)))
            if (post.status == "published") {
                Row(verticalAlignment = Alignment.Top) {
                    TextButton({ detailId.value = post.id }) {
                        Text("Open details", color = SuccessGreen)
                    }
                    JournalShareButton(post)
                }
            }
            if (mode.value == "My Journal") {
                // The first letter is capitalised, so "draft" shows as "Draft".
                Text(post.status.replaceFirstChar { it.uppercase() }, color = SocialBlue)
                Row(verticalAlignment = Alignment.Top) {
                    // Edit seeds the edit state from this post and clears the image choices, so
                    // picks from an earlier edit do not carry over. Delete only records deleteId.
                    TextButton({ editing.value = post.id; text.value = post.body; image.value = null; removeImage.value = false }, enabled = !busy.value) { Text("Edit") }
                    TextButton({ deleteId.value = post.id }, enabled = !busy.value) { Text("Delete", color = DeleteRed) }
                }
            }
        }
    }
}

/** The body of one post's paper card. */
@Composable
internal fun ColumnScope.PostBody(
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
    with(LiveSocialScreenPageContent(post, scope, mode, busy, author, search, profile, posts, hasMore, nextPage, message, expanded, detailId, editing, text, image, removeImage, deleteId)) {
        Content()
    }
}
