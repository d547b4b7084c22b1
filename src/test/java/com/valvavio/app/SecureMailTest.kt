/*
 * Robolectric Compose tests of the Secure tab. Before each test the member signs in, and every
 * listed message whose status is "sent" is destroyed, so a test can count only the messages it
 * creates. Counting uses the "Destroy message" buttons, one per active message. The tests check
 * expiry times, revocation, the attachment size limit both in readSecureFiles and on the screen,
 * and the advanced form's viewing limit and download switch.
 */
package com.valvavio.app

import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.assertIsNotEnabled
import org.junit.Assert.assertFalse
import androidx.compose.ui.test.onLast
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class SecureMailTest {
    @get:Rule val composeRule = createAndroidComposeRule<MainActivity>()

    @Before fun signIn() {
        TestServer.signIn()
        // Start each test from an empty history: destroyed messages are no longer listed as active.
        runBlocking {
            val list = SecureMailApi.list().getJSONArray("messages")
            // Only messages with status "sent" are destroyed; entries already in another status
            // are left as they are.
            for (i in 0 until list.length()) list.getJSONObject(i).takeIf { it.getString("status") == "sent" }
                ?.let { SecureMailApi.destroy(it.getString("messageId")) }
        }
    }

    private fun showScreen() = composeRule.onNodeWithText("Secure").performClick()

    /** Opens the composer once the history has loaded: the button waits while it loads. */
    private fun newMessage() {
        composeRule.waitUntilEnabled("+ New Secure Message")
        composeRule.onNodeWithText("+ New Secure Message").performClick()
    }

    /**
     * Each active message shows one "Destroy message" button, so their count is the number of
     * active messages.
     */
    private fun activeCount() = composeRule.onAllNodesWithText("Destroy message").fetchSemanticsNodes().size

    private fun sendFromScreen(recipient: String, subject: String, expiryLabel: String) {
        // The count is taken before sending, and the wait ends only once exactly one more active
        // message is listed.
        val before = activeCount()
        newMessage()
        composeRule.onNodeWithText("Recipient").performTextInput(recipient)
        composeRule.onNodeWithText("Subject").performTextInput(subject)
        composeRule.onNodeWithText("Message").performTextInput("Body of $subject")
        composeRule.onNodeWithText("Password (optional)").performTextInput("long-enough-pw")
        // The expiry is chosen by clicking its label, for example "1 hour" or "7 days".
        composeRule.onNodeWithText(expiryLabel).performClick()
        composeRule.onNodeWithText("Send securely").performScrollTo().performClick()
        composeRule.waitUntil(10_000) { activeCount() == before + 1 }
    }

    @Test fun twoSentMessagesAreListedWithTheirExpiry() {
        showScreen()
        sendFromScreen("alice@example.org", "First", "1 hour")
        sendFromScreen("bob@example.org", "Second", "7 days")

        val listed = runBlocking { SecureMailApi.list().getJSONArray("messages") }
        val byRecipient = (0 until listed.length()).map { listed.getJSONObject(it) }.associateBy { it.getString("recipient") }
        // The expiry is checked as a span from creation: 1 hour is 3 600 000 ms, and 7 days is 7 ×
        // 86 400 000 = 604 800 000 ms.
        assertEquals(3_600_000L, byRecipient.getValue("alice@example.org").let { it.getLong("expires_at") - it.getLong("created") })
        assertEquals(604_800_000L, byRecipient.getValue("bob@example.org").let { it.getLong("expires_at") - it.getLong("created") })
        // The screen shows the expiry in the device's default time zone with this pattern, so the
        // expected text is built the same way from expires_at.
        val format = DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm")
        byRecipient.values.forEach { message ->
            val shown = Instant.ofEpochMilli(message.getLong("expires_at")).atZone(ZoneId.systemDefault()).format(format)
            composeRule.onAllNodesWithText("Expiration: $shown").fetchSemanticsNodes().let { assertTrue(it.isNotEmpty()) }
        }
    }

    @Test fun destroyingAMessageRevokesIt() {
        showScreen()
        sendFromScreen("carol@example.org", "Doomed", "24 hours")
        composeRule.waitUntilEnabled("Destroy message")
        // The button opens a confirmation, and the plain "Destroy" that follows confirms it.
        composeRule.onNodeWithText("Destroy message").performScrollTo().performClick()
        composeRule.onNodeWithText("Destroy").performClick()
        composeRule.waitForText("Secure message destroyed.")
        assertEquals(0, activeCount())

        val listed = runBlocking { SecureMailApi.list().getJSONArray("messages") }
        val statuses = (0 until listed.length()).map { listed.getJSONObject(it) }
            .filter { it.getString("recipient") == "carol@example.org" }.map { it.getString("status") }
        // The listing still returns the destroyed message, so exactly one entry for this recipient
        // is expected, with status "destroyed".
        assertEquals(listOf("destroyed"), statuses)
    }

    @Test fun attachmentsOverTheLimitAreRefusedWithTheScreensMessage() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Writes a file of the given size in the cache, filled with bytes of value 7, and returns
        // its file URI.
        fun file(name: String, size: Int) = Uri.fromFile(File(context.cacheDir, name).apply { writeBytes(ByteArray(size) { 7 }) })
        // Within the limit the picked bytes come back unchanged.
        val small = readSecureFiles(context, listOf(file("small.bin", 2_000)))
        assertEquals(2_000, small.single().bytes.size)
        assertTrue(small.single().bytes.all { it == 7.toByte() })
        // Two files that each fit but together exceed 5 MB are refused as a whole.
        val error = runCatching { readSecureFiles(context, listOf(file("a.bin", 3_000_000), file("b.bin", 3_000_000))) }.exceptionOrNull()
        assertEquals("Attachments exceed 5 MB.", error?.message)
        // The screen's send carries the accepted files to the service.
        val sent = runBlocking { SecureMailApi.send("dave@example.org", "Files", "See attached".toByteArray(), "", small, "300000") }
        // The first delivery of the result must have status "sent".
        assertEquals("sent", sent.getJSONArray("deliveries").getJSONObject(0).getString("status"))
        // On the screen the limit counts the files already attached together with a new pick.
        showScreen()
        newMessage()
        // The second 3 000 000-byte pick, added to the first, passes the limit, so only the first
        // stays attached.
        listOf("one.bin", "two.bin").forEach { name ->
            composeRule.waitUntilEnabled("Attach encrypted blobs")
            composeRule.onNodeWithText("Attach encrypted blobs").performScrollTo().performClick()
            TestServer.pick(composeRule.activity, TestServer.document(composeRule.activity, name, ByteArray(3_000_000)))
        }
        composeRule.waitForText("Attachments exceed 5 MB.")
        // The refused pick leaves the counter at one attached file.
        assertTrue(composeRule.shows("1/5 attachments"))
    }

    @Test fun theAdvancedFormChecksTheViewingLimitAndDownloadsAndSends() {
        showScreen()
        newMessage()
        // Clicks the second toggleable node. The advanced fields filled in below are only reached
        // after this click.
        composeRule.onAllNodes(isToggleable())[1].performClick()
        composeRule.onNodeWithText("Recipients").performTextInput("erin@example.org")
        composeRule.onNodeWithText("Private subject").performTextInput("Limited")
        composeRule.onNodeWithText("Private message").performTextInput("Twice at most.")
        // 150 is outside the allowed 0 to 100, so the delivery is refused with the range message.
        composeRule.onNodeWithText("Maximum openings (0 = unlimited)").performTextReplacement("150")
        composeRule.onNodeWithText("Encrypt and deliver").performScrollTo().performClick()
        composeRule.waitForText("Viewing limit must be 0 to 100.")
        composeRule.onNodeWithText("Maximum openings (0 = unlimited)").performTextReplacement("2")
        // Files can be attached only while downloads are allowed; turning them off drops the files.
        val downloads = composeRule.onAllNodes(isToggleable()).onLast() // "Allow attachment downloads"
        // Downloads are switched on first, because files can only be attached while they are
        // allowed.
        downloads.performScrollTo().performClick()
        composeRule.onNodeWithText("Attach optional files").performScrollTo().performClick()
        TestServer.pick(composeRule.activity, TestServer.document(composeRule.activity, "plan.txt", "the plan".toByteArray()))
        composeRule.waitForText("plan.txt ·")
        // Switching downloads off again removes the listed file and disables attaching.
        downloads.performScrollTo().performClick()
        assertFalse(composeRule.shows("plan.txt ·"))
        composeRule.onNodeWithText("Attach optional files").assertIsNotEnabled()
        composeRule.onNodeWithText("Encrypt and deliver").performScrollTo().performClick()
        // After the cleanup in signIn, this delivery is the only active message.
        composeRule.waitUntil(10_000) { activeCount() == 1 }
        val listed = runBlocking { SecureMailApi.list().getJSONArray("messages") }
        assertTrue((0 until listed.length()).any { listed.getJSONObject(it).getString("recipient") == "erin@example.org" })
    }
}
