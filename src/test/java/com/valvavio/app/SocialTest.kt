/*
 * Compose tests of the Social screen, run under Robolectric against the stub server: before every
 * test a member signs in, and most tests then open My Journal, fill in the post form and check
 * both the screen and what JournalApi reads back from the server. The write helper attaches an
 * image by answering the activity's document picker with a PNG served by TestDocuments. It returns
 * only after the confirmation, the new text and the re-enabled form have all shown, so consecutive
 * writes do not overlap. The paging test skips the UI and calls liveSocialScreenRefresh and then
 * liveSocialScreenLoadMore on plain state holders.
 */
package com.valvavio.app

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class SocialTest {
    /**
     * Launches MainActivity for each test; every lookup and click below goes through this rule.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    // The stub keeps its journal for the whole run, so each test writes its own texts.
    private val tag = System.nanoTime().toString()

    /**
     * Starts the stub server if needed, turns animations off so Compose can go idle, and logs the
     * test member in through the API and MemberSession before any screen is touched.
     */
    @Before fun signIn() = TestServer.signIn()

    private fun myJournal() {
        // Index 0 takes the first node with the label, so the call still works when the same text
        // shows on more than one node.
        compose.onAllNodesWithText("Social")[0].performClick()
        // The tabs and the form wait while the journal loads.
        compose.waitUntilEnabled("My Journal")
        compose.onAllNodesWithText("My Journal")[0].performClick()
        // The photo button being enabled is the sign that the journal form is ready for input.
        compose.waitUntilEnabled("Select photo")
    }

    /** Writes [text] on the screen's form, with the logo picked as its image when [image]. */
    private fun write(text: String, image: Boolean = true, button: String = "Publish to Journal") {
        // Assumes the post body is the first editable field on the screen, and replaces whatever
        // text it already holds, as happens when editing.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(text)
        if (image) {
            compose.onNodeWithText("Select photo").performScrollTo().performClick()
            // The click starts a picker for a result, and pick answers it with a content URI. The
            // file name carries the tag so that files from different tests do not overwrite one
            // another in cache/picked.
            TestServer.pick(compose.activity, TestServer.document(compose.activity, "$tag.png", TestServer.png))
            // Publishing only after this confirmation makes sure the app has read the picked URI.
            compose.waitForText("Image selected")
        }
        compose.onNodeWithText(button).performScrollTo().performClick()
        // The expected confirmation follows from the button: "Save Draft" gives "Draft saved.",
        // and every other label gives "Published successfully.".
        compose.waitForText(if (button == "Save Draft") "Draft saved." else "Published successfully.")
        compose.waitUntil(10_000) { compose.shows(text) }
        // Waiting for the form to enable again lets a second write start from a settled screen.
        compose.waitUntilEnabled("Select photo")
    }

    /**
     * The edit test finds a saved draft through this list, so the list covers the member's drafts
     * as well as published posts.
     */
    private fun mine() = runBlocking { JournalApi.posts(true) }
    /**
     * Counts the composed nodes with the "Member image" description, which is how the tests see
     * that attached images have rendered.
     */
    private fun images() = compose.onAllNodes(hasContentDescription("Member image")).fetchSemanticsNodes().size

    @Test
    fun twoWrittenPostsShowInMyJournalAndTheFeedWithTextAndImage() {
        myJournal()
        write("First page $tag")
        write("Second page $tag")
        // Both posts carry the logo, so at least two images must render before the texts are
        // checked.
        compose.waitUntil(10_000) { images() >= 2 }
        assertTrue(compose.shows("First page $tag") && compose.shows("Second page $tag"))
        compose.onAllNodesWithText("Explore")[0].performClick()
        // The feed turns one page at a time, newest first.
        compose.waitForText("Second page $tag")
        compose.waitUntil(10_000) { images() >= 1 }
        // The first post is older than the second, so it is reached only through the older page.
        compose.onNodeWithText("Older →").performClick()
        compose.waitForText("First page $tag")
    }

    @Test
    fun loadMoreAppendsTheNextFeedPage() = runBlocking {
        // Writes eleven published posts straight through the API, with no image, so that one more
        // than the ten-post first page exists.
        repeat(11) { JournalApi.save(compose.activity.contentResolver, null, "Paged $it $tag", "published", null, false) }
        // Plain state holders stand in for the screen's state, so the refresh and load-more
        // functions can run without composing anything.
        val mode = mutableStateOf("Explore"); val author = mutableStateOf(""); val posts = mutableStateOf<List<JournalPost>>(emptyList())
        val profile = mutableStateOf<JournalAuthor?>(null); val next = mutableIntStateOf(0); val more = mutableStateOf(false)
        liveSocialScreenRefresh(mode, author, posts, profile, next, more)
        assertEquals(10, posts.value.size)
        // With eleven new posts and ten per page, the refresh reports that more posts remain.
        assertTrue(more.value)
        liveSocialScreenLoadMore(more, author, next, posts)
        assertEquals(2, next.intValue)
        // The posts are newest first, so "Paged 0", the oldest of the eleven, is only reached on
        // the second page that load-more appends; the next page counter then reads 2.
        assertTrue(posts.value.any { it.body == "Paged 0 $tag" })
        // Appending must not repeat any post already taken from the first page.
        assertEquals(posts.value.size, posts.value.distinctBy { it.id }.size)
    }

    @Test
    fun openingAPostCountsAView() {
        myJournal()
        write("Viewed page $tag", image = false)
        compose.onAllNodesWithText("Open details")[0].performScrollTo().performClick()
        // Opening the details screen alone must raise the count to one, both on screen and on the
        // server.
        compose.waitForText("1 views")
        assertEquals(1L, mine().first { it.body == "Viewed page $tag" }.views)
    }

    @Test
    fun editingChangesTheTextAndRemovesTheImageAndDeletingRemovesThePost() {
        myJournal()
        write("Before edit $tag")
        // Index 0 edits the post just written, which the test expects to be listed first.
        compose.onAllNodesWithText("Edit")[0].performScrollTo().performClick()
        compose.waitForText("Edit your perspective")
        compose.onNodeWithText("Remove photo").performScrollTo().performClick()
        // Replaces the text in the same form, without a new image, and saves the post as a draft
        // instead of publishing it.
        write("Draft after edit $tag", image = false, button = "Save Draft")
        // The old text is gone, which shows that the edit replaced the post instead of adding a
        // new one.
        assertFalse(compose.shows("Before edit $tag"))
        val edited = mine().first { it.body == "Draft after edit $tag" }
        assertEquals("draft", edited.status)
        assertFalse(edited.image)
        compose.onAllNodesWithText("Delete")[0].performScrollTo().performClick()
        // The first click opens a confirmation, and the last node labelled "Delete" is taken to be
        // its confirm button.
        compose.onAllNodesWithText("Delete").fetchSemanticsNodes().size.let { compose.onAllNodesWithText("Delete")[it - 1].performClick() }
        compose.waitUntil(10_000) { !compose.shows("Draft after edit $tag") }
        // The server no longer lists the post's id, so the post was deleted and not merely hidden.
        assertTrue(mine().none { it.id == edited.id })
    }

    @Test
    fun anEmptyPostIsRefused() {
        myJournal()
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("   ")
        compose.onNodeWithText("Publish to Journal").assertIsNotEnabled()
        compose.onNodeWithText("Save Draft").assertIsNotEnabled()
        // The API itself also refuses a blank body, failing with IllegalArgumentException,
        // separately from the disabled buttons.
        val error = runCatching { runBlocking { JournalApi.save(compose.activity.contentResolver, null, "   ", "published", null, false) } }.exceptionOrNull()
        assertTrue(error is IllegalArgumentException)
    }

    @Test
    fun sharingWritesTheCardUnderTheShareCachePath() {
        myJournal()
        write("Shared page $tag")
        val directory = File(compose.activity.cacheDir, "journal-share")
        // listFiles gives null while the directory does not exist yet, which counts as zero.
        // Counting before sharing keeps the check independent of cards already written.
        val before = directory.listFiles()?.count { it.name.startsWith("PAPERLEAF-") } ?: 0
        compose.onAllNodesWithText("Share PNG")[0].performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Journal share preview")).fetchSemanticsNodes().isNotEmpty() }
        val files = directory.listFiles()!!.filter { it.name.startsWith("PAPERLEAF-") && it.name.endsWith(".png") }
        // Exactly one new PAPERLEAF-*.png card must appear, and every such card must be non-empty.
        assertEquals(before + 1, files.size)
        assertTrue(files.all { it.length() > 0 })
    }
}
