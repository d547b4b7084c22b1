package com.valvavio.app

import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class VaultTest {
    @get:Rule val composeRule = createAndroidComposeRule<MainActivity>()
    private val radios get() = composeRule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))

    @Before fun signIn() {
        TestServer.signIn()
        // Each test starts from an empty vault.
        runBlocking {
            val summary = VaultApi.overview()
            summary.rows("files").forEach { VaultApi.deleteFile(it.getString("id")) }
            summary.rows("folders").forEach { VaultApi.deleteFolder(it.getString("id")) }
        }
    }

    /**
     * The vault screen polls its transfer counters every 200 ms while busy, so Compose never idles
     * then: the clock is stepped by hand until the expected text shows.
     */
    private fun settle(action: () -> Unit, done: () -> Boolean) {
        composeRule.mainClock.autoAdvance = false
        action()
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            composeRule.mainClock.advanceTimeBy(200)
            Thread.sleep(20)
        }
        composeRule.mainClock.advanceTimeBy(400)
        composeRule.mainClock.autoAdvance = true
    }

    private fun ok(expect: String) = settle({ composeRule.onNodeWithText("OK").performClick() }) { composeRule.shows(expect) }

    private fun upload(name: String, bytes: ByteArray) {
        composeRule.onNodeWithText("Upload").performScrollTo().performClick()
        settle({ TestServer.pick(composeRule.activity, TestServer.document(composeRule.activity, name, bytes)) }) { composeRule.shows("Upload quality") }
        ok(name)
    }

    @Test fun uploadsDownloadsAndManagesFilesAndFolders() {
        val first = ByteArray(1000) { it.toByte() }
        val second = ByteArray(2500) { (it * 7).toByte() }
        composeRule.onAllNodesWithText("Vault")[0].performClick()
        settle({}) { composeRule.shows("STORAGE OVERVIEW") }

        // An empty folder name is refused, and the screen shows why.
        composeRule.onNodeWithText("New folder").performClick()
        ok("A name is required.")
        composeRule.onNodeWithText("New folder").performClick()
        composeRule.onNodeWithText("Name").performTextInput("Docs")
        ok("Docs")

        composeRule.onNodeWithText("Open").performClick()
        upload("a.txt", first)
        upload("b.txt", second)
        composeRule.waitForText("3.50 KB")
        val files = runBlocking { VaultApi.overview() }.rows("files")
        assertEquals(listOf("Docs", "Docs"), files.map { it.getString("folder_name") })
        assertEquals(listOf(1000L, 2500L), files.map { it.getLong("size_bytes") })

        // Download the first file into a picked document.
        val out = File(composeRule.activity.cacheDir, "saved.bin").apply { delete() }
        composeRule.onAllNodesWithText("Download")[0].performClick()
        settle({ TestServer.pick(composeRule.activity, Uri.fromFile(out)) }) { composeRule.shows("saved to your selected destination") }
        assertArrayEquals(first, out.readBytes())

        // Rename keeps the extension, move to the vault root leaves the folder, delete removes it.
        composeRule.onAllNodesWithText("Rename")[0].performClick()
        composeRule.onNodeWithText("Name").performTextReplacement("renamed")
        ok("renamed.txt")
        composeRule.onAllNodesWithText("Move")[1].performClick()
        radios[0].performClick()
        settle({ composeRule.onNodeWithText("OK").performClick() }) { !composeRule.shows("b.txt") }
        composeRule.onAllNodesWithText("Delete")[0].performClick()
        ok("No files to display.")
        composeRule.onNodeWithText("All folders").performClick()
        composeRule.waitForText("b.txt")
        assertFalse(composeRule.shows("renamed.txt"))

        composeRule.onNodeWithText("Edit").performClick()
        composeRule.onNodeWithText("Name").performTextReplacement("Archive")
        ok("Archive")
    }

    @Test fun deliveryLinkIsCreatedListedAndRevoked() {
        runBlocking {
            val resolver = composeRule.activity.contentResolver
            val picked = VaultTransfer.inspect(resolver, TestServer.document(composeRule.activity, "report.pdf", ByteArray(300)))
            VaultTransfer.upload(resolver, picked, "original", null) { _, _ -> }
        }
        composeRule.onNodeWithText("Delivery links").performScrollTo().performClick()
        composeRule.waitForText("report.pdf")
        radios[0].performClick()
        composeRule.onNodeWithText("Delivery title").performTextInput("Report for Ann")
        composeRule.onNodeWithText("Create delivery link").performScrollTo().performClick()
        composeRule.waitForText("Private delivery link ready.")
        composeRule.waitForText("Report for Ann")
        val shares = runBlocking { SecureDeliveryApi.list() }.rows("shares")
        assertEquals(listOf("Report for Ann"), shares.map { it.getString("title") })

        composeRule.onNodeWithText("Revoke access").performScrollTo().performClick()
        composeRule.onNodeWithText("Revoke link").performClick()
        composeRule.waitForText("Delivery link revoked.")
        assertEquals(0, runBlocking { SecureDeliveryApi.list() }.rows("shares").size)
        assertFalse(composeRule.shows("Report for Ann"))
    }
}
