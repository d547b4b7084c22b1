package com.valvavio.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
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
class SecurityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Before fun openAccount() {
        TestServer.start()
        MemberSession.clear()
        compose.onNodeWithText("Account").performClick()
    }

    private fun signIn(password: String) {
        compose.onNodeWithText("Email").performTextInput(StubServer.MEMBER_EMAIL)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Sign in").performClick()
    }

    @Test fun signInOpensTheAccountAndAWrongPasswordShowsTheError() {
        signIn("not-the-password")
        compose.waitForText("The email or password is incorrect.")
        assertFalse(MemberSession.authenticated)
        compose.onNodeWithText("Password").performTextClearance()
        compose.onNodeWithText("Password").performTextInput(StubServer.MEMBER_PASSWORD)
        compose.onNodeWithText("Sign in").performClick()
        compose.waitUntil(10_000) { MemberSession.authenticated }
        compose.waitForText("VALVAVIO MEMBER ACCOUNT")
        assertEquals(StubServer.MEMBER_EMAIL, MemberSession.email)
    }

    @Test fun appPasswordLocksTheAppUntilTheRightPasswordAndCanBeRemoved() {
        signIn(StubServer.MEMBER_PASSWORD)
        compose.waitForText("Add application password")
        // The settings dialog's confirm runs this once the account password is accepted.
        runBlocking { accountSecurityAction("password", compose.activity, "lock-pass-1", StubServer.MEMBER_EMAIL, StubServer.MEMBER_PASSWORD) }
        compose.waitUntil(20_000) { AppSecurity.passwordEnabled(compose.activity) }

        // Leaving the app with a lock set ends the session; the next start shows the gate.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        assertEquals(null, MemberSession.email)
        compose.waitForText("Unlock VALVAVIO.")
        compose.onNodeWithText("Application password").performTextInput("wrong-pass")
        compose.onNodeWithText("Unlock").performClick()
        compose.waitForText("That application password is not correct.")
        compose.onNodeWithText("Application password").performTextInput("lock-pass-1")
        compose.onNodeWithText("Unlock").performClick()
        compose.waitUntil(20_000) { MemberSession.authenticated }

        compose.onNodeWithText("Account").performClick()
        runBlocking { accountSecurityAction("remove-password", compose.activity, "", "", "") }
        assertFalse(AppSecurity.configured(compose.activity))

        // Log out waits while the photo loads on entering the tab.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Log out") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Log out").performScrollTo().performClick()
        compose.onAllNodesWithText("Log out").onLast().performClick()
        compose.waitUntil(10_000) { MemberSession.email == null }
        compose.waitForText("Sign in")
    }
}
