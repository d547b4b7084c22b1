/*
 * Vault tests, run under Robolectric against the stub server: before each test a member signs in
 * and every file and folder is deleted, so each test starts from an empty vault. Files are
 * uploaded through VaultTransfer from documents served by TestDocuments, and most checks read the
 * rows of VaultApi.overview(). The delivery test drives the Delivery links screen with Compose,
 * pinning the default time zone while it runs. It checks the created and revoked link both on
 * screen and through SecureDeliveryApi.
 */
package com.valvavio.app

import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.time.LocalDateTime
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class VaultTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * 3,000 bytes that cycle through 0 to 250, so a shifted or truncated download would not
     * compare equal.
     */
    private val report = ByteArray(3_000) { (it % 251).toByte() }

    @Before fun startEmpty() {
        TestServer.signIn()
        runBlocking {
            val vault = VaultApi.overview()
            // Clears whatever earlier tests left on the server, files first and then folders.
            vault.rows("files").forEach { VaultApi.deleteFile(it.getString("id")) }
            vault.rows("folders").forEach { VaultApi.deleteFolder(it.getString("id")) }
        }
    }

    /**
     * inspect reads the name and size that TestDocuments reports for the URI. The progress
     * callback does nothing.
     */
    private fun upload(name: String, bytes: ByteArray, folder: String? = null) = runBlocking {
        val file = VaultTransfer.inspect(compose.activity.contentResolver, TestServer.document(compose.activity, name, bytes))
        VaultTransfer.upload(compose.activity.contentResolver, file, "original", folder) { _, _ -> }
    }

    private fun files(): List<JSONObject> = runBlocking { VaultApi.overview() }.rows("files")

    @Test fun uploadedFilesShowInTheSummaryAndTheirFolderAndDownloadAsTheSameBytes() {
        // single() holds only because the vault started empty, leaving the new folder as the only
        // one.
        val folder = runBlocking { VaultApi.createFolder("Reports"); VaultApi.overview() }.rows("folders").single().getString("id")
        upload("notes.txt", "Notes".toByteArray(), folder)
        upload("report.pdf", report)
        val vault = runBlocking { VaultApi.overview() }
        // 3,000 report bytes plus the 5 bytes of "Notes" give 3,005 bytes used.
        assertEquals(3_005L, vault.getJSONObject("storage").getLong("used"))
        // A file uploaded without a folder is listed under the folder name "Unfiled".
        assertEquals(mapOf("notes.txt" to "Reports", "report.pdf" to "Unfiled"),
            vault.rows("files").associate { it.getString("name") to it.getString("folder_name") })

        val target = File(compose.activity.cacheDir, "download.pdf")
        runBlocking { VaultTransfer.download(compose.activity.contentResolver, files().single { it.getString("name") == "report.pdf" }, Uri.fromFile(target)) { _, _ -> } }
        // The downloaded file must match the uploaded bytes exactly.
        assertArrayEquals(report, target.readBytes())
    }

    @Test fun folderAndFileActionsChangeTheListingAndAFolderNeedsAName() {
        upload("plan.txt", "Plan".toByteArray())
        val id = files().single().getString("id")
        runBlocking {
            VaultApi.createFolder("Trips")
            val folder = VaultApi.overview().rows("folders").single().getString("id")
            VaultApi.moveFile(id, folder)
            VaultApi.renameFile(id, "plan.txt", "summer")
            VaultApi.renameFolder(folder, "Summer trips")
            // Renaming "plan.txt" to "summer" gives "summer.txt", so the extension is kept. The
            // move shows as the folder's new name.
            assertEquals(listOf("summer.txt" to "Summer trips"), files().map { it.getString("name") to it.getString("folder_name") })
            VaultApi.deleteFolder(folder)
            // Deleting the folder keeps its file, which is left with a null folder_id.
            assertEquals(listOf(true), files().map { it.isNull("folder_id") })
            VaultApi.deleteFile(id)
            // A name of only spaces is refused with this exact message.
            assertEquals("A name is required.", runCatching { VaultApi.createFolder("  ") }.exceptionOrNull()?.message)
        }
        // Deleting the last file leaves an empty listing.
        assertEquals(emptyList<JSONObject>(), files())
    }

    @Test fun aDeliveryLinkIsCreatedListedAndRevoked() {
        // Typed times are the device's wall clock, here an hour ahead of UTC.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        // The default zone is restored in finally, so later tests keep their zone even when
        // deliver fails.
        try { deliver() } finally { TimeZone.setDefault(zone) }
    }

    private fun deliver() {
        // With the seconds and nanoseconds set to zero, toString ends at the minutes. The same
        // text is typed into the form and expected after "Expires: ".
        val now = LocalDateTime.now().withSecond(0).withNano(0)
        upload("contract.pdf", report)
        compose.onNodeWithText("Delivery links").performClick()
        compose.waitForText("contract.pdf")
        // The choices are enabled once both lists have loaded.
        val radio = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton) and isEnabled()
        // The choices enable only after loading, so the test waits for one before clicking.
        compose.waitUntil(10_000) { compose.onAllNodes(radio).fetchSemanticsNodes().isNotEmpty() }
        // onNode needs exactly one match, which holds while contract.pdf is the only file listed.
        compose.onNode(radio).performClick()
        compose.onNodeWithText("Delivery title").performTextInput("Signed contract")
        // The fields are cleared first, so the typed time replaces their current text instead of
        // adding to it.
        compose.onNodeWithText("Starts at").performTextClearance()
        // The window starts 30 minutes ago and ends 2 hours ahead, 2.5 hours in all, so the link
        // is already "Available" when created.
        compose.onNodeWithText("Starts at").performTextInput(now.minusMinutes(30).toString())
        compose.onNodeWithText("Ends at").performTextClearance()
        compose.onNodeWithText("Ends at").performTextInput(now.plusHours(2).toString())
        compose.onNodeWithText("Create delivery link").performClick()
        compose.waitForText("Private delivery link ready.")
        compose.waitForText("Expires: ${now.plusHours(2)}")
        compose.onNodeWithText("Available").assertExists()
        // The server lists exactly one share, carrying the typed title.
        assertEquals(listOf("Signed contract"), runBlocking { SecureDeliveryApi.list() }.rows("shares").map { it.getString("title") })

        compose.waitUntilEnabled("Revoke access")
        compose.onNodeWithText("Revoke access").performClick()
        // "Revoke access" opens a confirmation, and "Revoke link" confirms it.
        compose.onNodeWithText("Revoke link").performClick()
        compose.waitForText("Delivery link revoked.")
        assertEquals(0, runBlocking { SecureDeliveryApi.list() }.rows("shares").size)
        // After revoking, the server lists no shares and the screen shows no revoke button.
        assertEquals(0, compose.onAllNodesWithText("Revoke access").fetchSemanticsNodes().size)
    }
}
