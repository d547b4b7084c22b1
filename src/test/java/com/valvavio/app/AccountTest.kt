package com.valvavio.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.valvavio.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Before fun openAccount() {
        TestServer.signIn()
        compose.onNodeWithText("Account").performClick()
        compose.waitForText("Active membership")
    }

    @Test fun accountShowsTheMemberAndAnUploadedPhotoSurvivesReentryUntilRemoved() {
        compose.waitForText(StubServer.MEMBER_EMAIL)
        compose.waitUntil(10_000) { compose.shows("Edit Profile Photo") && !compose.shows("Remove Photo") }

        compose.onNodeWithText("Edit Profile Photo →").performScrollTo().performClick()
        TestServer.pick(compose.activity, TestServer.document(compose.activity, "avatar.png", File("src/main/res/drawable-nodpi/valvavio_logo.png").readBytes()))
        compose.waitForText("Profile photo updated.")
        compose.waitForText("Remove Photo")

        // Leaving the tab and coming back loads the photo again from the server.
        compose.onNodeWithText("Home").performClick()
        compose.onNodeWithText("Account").performClick()
        compose.waitForText("Remove Photo")

        compose.onNodeWithText("Remove Photo").performScrollTo().performClick()
        compose.onNodeWithText("Remove photo").performClick()
        compose.waitForText("Profile photo removed.")
        assertFalse(compose.shows("Remove Photo"))
        compose.onNodeWithText("Home").performClick()
        compose.onNodeWithText("Account").performClick()
        compose.waitUntil(10_000) { compose.shows("Edit Profile Photo") }
        assertFalse(compose.shows("Remove Photo"))
    }

    @Test fun savedIdentityComesBackFromTheServerAndABlankNameCannotBeSaved() {
        compose.waitForText("Display name")
        compose.onNodeWithText("Display name").performScrollTo().performTextReplacement("  Ada Member ")
        compose.onNodeWithText("Biography").performScrollTo().performTextReplacement("Writes long letters.")
        compose.onNodeWithText("Save social profile and publish").performScrollTo().performClick()
        compose.waitForText("Social profile saved.")
        val profile = runBlocking { (ValvavioServices.get("/api/member/profile") as JSONObject).getJSONObject("profile") }
        assertEquals("Ada Member", profile.getString("display_name"))
        assertEquals("Writes long letters.", profile.getString("bio"))

        compose.onNodeWithText("Ada Member").performTextReplacement("   ")
        compose.onNodeWithText("Save social profile and publish").assertIsNotEnabled()
    }
}
