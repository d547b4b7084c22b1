/*
 * Robolectric Compose tests of the Account tab. Before each test TestServer.signIn() runs and the
 * Account tab is opened. One test uploads a profile photo, leaves the tab and comes back, then
 * removes the photo. The other saves the social profile and reads it back through
 * ValvavioServices.get, so the check covers what the service stored. It then confirms that a blank
 * display name disables saving.
 */
package com.valvavio.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.valvavio.stub.StubServer
import kotlinx.coroutines.runBlocking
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
class AccountTest {
    /**
     * Launches MainActivity for each test and gives access to its activity, which TestServer.pick
     * and TestServer.document need below.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Runs before every test, so each test starts on the Account tab after TestServer.signIn().
     */
    @Before fun openAccount() {
        TestServer.signIn()
        compose.onNodeWithText("Account").performClick()
    }

    @Test fun showsTheMemberAndKeepsAnUploadedPhotoUntilRemoved() {
        compose.waitForText(StubServer.MEMBER_EMAIL)
        compose.waitForText("Active membership")
        // The photo buttons wait while the photo loads on entering the tab.
        compose.waitUntilEnabled("Edit Profile Photo →")
        compose.onNodeWithText("Edit Profile Photo →").performClick()
        // The pick comes only after the edit button was clicked, and the notice is awaited only
        // after the pick.
        TestServer.pick(compose.activity, TestServer.document(compose.activity, "me.png", TestServer.png))
        compose.waitForText("Profile photo updated.")
        compose.waitForText("Remove Photo")

        // Entering the tab again loads the stored photo.
        compose.onNodeWithText("Home").performClick()
        compose.onNodeWithText("Account").performClick()
        compose.waitUntilEnabled("Remove Photo")

        compose.onNodeWithText("Remove Photo").performClick()
        // The lower-case "Remove photo" is a different node from the button clicked just before.
        // The removal notice is awaited only after both clicks.
        compose.onNodeWithText("Remove photo").performClick()
        compose.waitForText("Profile photo removed.")
        // Once the photo is removed its remove button is gone from the screen.
        assertFalse(compose.shows("Remove Photo"))
    }

    @Test fun socialIdentityIsSavedAndAnEmptyNameCannotBe() {
        compose.waitUntilEnabled("Display name")
        compose.onNodeWithText("Display name").performTextReplacement("Member One")
        compose.onNodeWithText("Biography").performTextReplacement("Quiet days.")
        compose.onNodeWithText("Save social profile and publish").performClick()
        compose.waitForText("Social profile saved.")
        // runBlocking waits for the suspending read so the assertion sees the stored profile, not
        // the text still in the fields.
        val saved = runBlocking { ValvavioServices.get("/api/member/profile") }.getJSONObject("profile")
        // Both fields are compared as one pair, so a failure prints both the stored name and the
        // stored biography.
        assertEquals("Member One" to "Quiet days.", saved.getString("display_name") to saved.getString("bio"))

        // A name made only of spaces counts as empty: the save button turns disabled without any
        // click being needed.
        compose.onNodeWithText("Display name").performTextReplacement("   ")
        compose.onNodeWithText("Save social profile and publish").assertIsNotEnabled()
    }
}
