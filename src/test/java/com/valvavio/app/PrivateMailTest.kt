/*
 * Robolectric Compose tests of the Mail tab against the stub server. Every test signs in first.
 * Mail is then written on the screen through sendFromScreen, or through PrivateMailApi when it has
 * to come from another member, and the tests check the list, opening a message, reply, forward and
 * saving an attachment. Read state and saved bytes are checked outside the UI. Subjects carry tag
 * because the stub's mailboxes persist across tests.
 */
package com.valvavio.app

import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.valvavio.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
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
class PrivateMailTest {
    @get:Rule val composeRule = createAndroidComposeRule<MainActivity>()

    // Subjects are unique per test: the stub keeps its mailboxes for the whole run.
    private val tag = System.nanoTime().toString()

    /**
     * A 3000-byte pattern in which byte i is (i * 7) truncated to a byte, for example byte 40 is
     * 280, which is stored as 24. The saved attachment must match it exactly.
     */
    private val bytes = ByteArray(3000) { (it * 7).toByte() }

    @Before fun signIn() = TestServer.signIn()

    private fun showScreen() {
        composeRule.onNodeWithText("Mail").performClick()
        // && binds tighter than ||: the wait ends when a message count other than "of 0 messages"
        // shows, or when the empty-folder note shows.
        composeRule.waitUntil(10_000) { composeRule.shows("messages") && !composeRule.shows("of 0 messages") || composeRule.shows("No messages") }
        // The list's controls wait while the folder loads.
        composeRule.waitUntilEnabled("New message")
    }

    /**
     * Counts nodes whose text contains the given text anywhere, so a subject is counted even
     * inside a longer label.
     */
    private fun count(text: String) = composeRule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    /** Writes a mail on the screen to [to] (and [cc]), with [attachment] picked as a document. */
    private fun sendFromScreen(to: String, subject: String, body: String, attachment: Pair<String, ByteArray>? = null, cc: String = "", notice: String = "Email sent and saved in Sent.") {
        composeRule.onNodeWithText("New message").performClick()
        composeRule.onNodeWithText("To").performTextInput(to)
        // The Cc field is filled only when a cc is given; the default empty string leaves it
        // untouched.
        if (cc.isNotEmpty()) composeRule.onNodeWithText("Cc").performTextInput(cc)
        composeRule.onNodeWithText("Subject").performTextInput(subject)
        composeRule.onNodeWithText("Message").performTextInput(body)
        if (attachment != null) {
            composeRule.onNodeWithText("Attach files").performScrollTo().performClick()
            TestServer.pick(composeRule.activity, TestServer.document(composeRule.activity, attachment.first, attachment.second))
            // Send is clicked only after the picked attachment's name shows in the composer.
            composeRule.waitForText(attachment.first)
        }
        composeRule.onNodeWithText("Send").performScrollTo().performClick()
        composeRule.waitForText(notice)
        composeRule.waitUntilEnabled("New message")
        // After sending, the list is refreshed and polled for up to 10 seconds until the new
        // subject appears.
        composeRule.onNodeWithContentDescription("Refresh").performClick()
        composeRule.waitUntil(10_000) { count(subject) > 0 }
    }

    private fun open(subject: String) {
        composeRule.onAllNodesWithText(subject)[0].performScrollTo().performClick()
        // The message view is treated as open once its back button is enabled.
        composeRule.waitUntilEnabled("Back to Inbox")
    }

    @Test fun sentMailsAreListedOpenedAndTheirAttachmentSaved() {
        showScreen()
        val first = "First $tag"
        val second = "Second $tag"
        // Both mails go to the signed-in member, so they land in the Inbox that the checks below
        // read.
        sendFromScreen(StubServer.MEMBER_EMAIL, first, "Body of the first mail", "notes.txt" to "first notes".toByteArray())
        // A malformed entry is rejected by name; the member still gets the mail.
        sendFromScreen("${StubServer.MEMBER_EMAIL}, rita.members.example", second, "Body of the second mail", "photo.bin" to bytes,
            notice = "Some recipients rejected: rita.members.example")
        // Each subject is listed exactly once, so neither send produced a duplicate.
        assertEquals(1, count(first))
        assertEquals(1, count(second))
        // Read state is taken from PrivateMailApi.list, not from the screen. single fails if the
        // subject is missing or listed twice.
        fun seen() = runBlocking { PrivateMailApi.list("Inbox") }.messages.single { it.subject == second }.seen
        assertFalse(seen())

        open(second)
        // Opening the message is enough to mark it seen on the server.
        assertTrue(seen())
        composeRule.waitForText("Body of the second mail")
        composeRule.waitForText("Attachments (1)")
        composeRule.onNodeWithText("Save").performScrollTo().performClick()
        val target = File(composeRule.activity.cacheDir, "saved-$tag.bin")
        // The pick is retried for up to 10 seconds, with any exception counted as "not yet", until
        // the save target is handed over.
        composeRule.waitUntil(10_000) {
            runCatching { TestServer.pick(composeRule.activity, Uri.fromFile(target)); true }.getOrDefault(false)
        }
        composeRule.waitForText("Attachment saved.")
        // The file written on the device must equal the 3000 bytes attached earlier.
        assertArrayEquals(bytes, target.readBytes())
    }

    @Test fun replyPrefillsRecipientAndSubject() {
        val subject = "Question $tag"
        // Another member writes to this one, with a third address in Cc.
        val guest = "guest@members.example"
        // Gives the stub a password for the guest address so the login below can succeed.
        TestServer.server.passwords[guest] = "guest-pass-1"
        runBlocking {
            // check throws if the guest's login is refused, so the mail is never sent under the
            // wrong account.
            check(ValvavioApi.login(guest, "guest-pass-1").ok)
            MemberSession.activate(guest, "guest-pass-1")
            PrivateMailApi.send(StubServer.MEMBER_EMAIL, "third@example.org", subject, "Shall we meet?")
        }
        // Signs back in after the guest's session so the Mail tab shows the first member's Inbox.
        TestServer.signIn()
        showScreen()
        open(subject)
        composeRule.onNodeWithText("Reply").performScrollTo().performClick()
        composeRule.waitForText("Re: $subject")
        composeRule.onNode(hasText("To") and hasText(guest)).assertExists()
        composeRule.onNode(hasText("Subject") and hasText("Re: $subject")).assertExists()
        // A plain reply leaves the Cc address out of the whole screen, not just out of the To
        // field.
        assertEquals(0, count("third@example.org"))

        composeRule.onNodeWithText("Cancel").performScrollTo().performClick()
        composeRule.onNodeWithText("Reply all").performScrollTo().performClick()
        composeRule.waitForText("Re: $subject")
        composeRule.onNode(hasText("To") and hasText(guest)).assertExists()
        // Reply all keeps the original Cc address in the Cc field.
        composeRule.onNode(hasText("Cc") and hasText("third@example.org")).assertExists()

        composeRule.onNodeWithText("Cancel").performScrollTo().performClick()
        composeRule.onNodeWithText("Forward").performScrollTo().performClick()
        composeRule.waitForText("Fwd: $subject")
        composeRule.waitForText("---------- Forwarded message ----------")
    }

    @Test fun wrongMailPasswordShowsTheError() {
        // The session is activated again with a wrong mail password after signIn, so opening Mail
        // must show the error.
        MemberSession.activate(StubServer.MEMBER_EMAIL, "not-the-mail-password")
        composeRule.onNodeWithText("Mail").performClick()
        composeRule.waitForText("The mail password is incorrect.")
    }
}
