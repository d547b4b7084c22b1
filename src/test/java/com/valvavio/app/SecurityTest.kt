/*
 * Robolectric Compose tests of signing in and of the app lock. Before each test TestServer.start()
 * runs, MemberSession is cleared and the Account tab is opened, so each test starts from the
 * sign-in form. The tests cover a connection failure followed by a wrong and then a right
 * password. They also set an application password, check the gate on return, unlock it and remove
 * it, and set up biometric unlock through TestBiometricPrompt and TestKeyStore.
 */
package com.valvavio.app

import android.hardware.biometrics.BiometricManager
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
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// At wider screens Robolectric never settles an AlertDialog's window, so the settings dialog is
// driven at a 320dp width.
@Config(qualifiers = "w320dp-h2400dp")
class SecurityTest {
    /**
     * The dialogs driven below fit the 320dp width set on the class.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Before fun openAccount() {
        TestServer.start()
        // Clearing the session makes the Account tab show the sign-in form.
        MemberSession.clear()
        compose.onNodeWithText("Account").performClick()
    }

    private fun signIn(password: String) {
        compose.onNodeWithText("Email").performTextInput(StubServer.MEMBER_EMAIL)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Sign in").performClick()
    }

    @Test fun signInOpensTheAccountAndAWrongPasswordShowsTheError() {
        // An unreachable service shows its error under the form, which stays usable.
        System.setProperty("valvavio.server", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        // valvavio.server now points at a port taken from a socket that was closed at once, so the
        // first attempt reports a connection failure.
        signIn("not-the-password")
        compose.waitForText("Failed to connect")
        // After TestServer.start() runs again, the still-entered wrong password is sent once more
        // and gets the service's refusal.
        TestServer.start()
        compose.waitUntilEnabled("Sign in")
        compose.onNodeWithText("Sign in").performClick()
        compose.waitForText("The email or password is incorrect.")
        assertFalse(MemberSession.authenticated)
        // The field is cleared first because performTextInput adds to what is already there.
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
        compose.onNodeWithText("Add application password").performScrollTo().performClick()
        compose.onNodeWithText("Original account password").performTextInput(StubServer.MEMBER_PASSWORD)
        // "Tide-07" has 7 characters, one short of the 8 the form asks for.
        compose.onNodeWithText("New application password").performTextInput("Tide-07")
        compose.onNodeWithText("Repeat application password").performTextInput("Tide-07")
        compose.onNodeWithText("Confirm").performClick()
        // The hint under the fields and the error under it carry the same words.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Use at least 8 characters.").fetchSemanticsNodes().size == 2 }
        // The too-short password leaves the lock off.
        assertFalse(AppSecurity.passwordEnabled(compose.activity))
        compose.onNodeWithText("New application password").performTextClearance()
        compose.onNodeWithText("New application password").performTextInput("lock-pass-1")
        compose.onNodeWithText("Repeat application password").performTextClearance()
        compose.onNodeWithText("Repeat application password").performTextInput("lock-pass-2")
        compose.onNodeWithText("Confirm").performClick()
        compose.waitForText("The new passwords do not match.")
        compose.onNodeWithText("Repeat application password").performTextClearance()
        compose.onNodeWithText("Repeat application password").performTextInput("lock-pass-1")
        compose.onNodeWithText("Confirm").performClick()
        // The lock may take longer to be stored, so the wait here is 20 seconds.
        compose.waitUntil(20_000) { AppSecurity.passwordEnabled(compose.activity) }

        // Leaving the app with a lock set ends the session; the next start shows the gate.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // MemberSession.email is null once the app returns with a lock set.
        assertEquals(null, MemberSession.email)
        compose.waitForText("Unlock VALVAVIO.")
        compose.onNodeWithText("Application password").performTextInput("wrong-pass")
        compose.onNodeWithText("Unlock").performClick()
        compose.waitForText("That application password is not correct.")
        compose.onNodeWithText("Application password").performTextInput("lock-pass-1")
        compose.onNodeWithText("Unlock").performClick()
        compose.waitUntil(20_000) { MemberSession.authenticated }

        compose.onNodeWithText("Account").performClick()
        // Removal is called directly with empty strings, then checked through
        // AppSecurity.configured.
        runBlocking { accountSecurityAction("remove-password", compose.activity, "", "", "") }
        assertFalse(AppSecurity.configured(compose.activity))

        // Log out waits while the photo loads on entering the tab.
        compose.waitUntilEnabled("Log out")
        compose.onNodeWithText("Log out").performScrollTo().performClick()
        // The last "Log out" node is the confirmation shown after the first click.
        compose.onAllNodesWithText("Log out").onLast().performClick()
        compose.waitUntil(10_000) { MemberSession.email == null }
        compose.waitForText("Sign in")
    }

    /**
     * TestBiometricPrompt replaces the prompt for this test only, so recognise can stand in for a
     * recognised fingerprint.
     */
    @Test @Config(shadows = [TestBiometricPrompt::class])
    fun biometricLockIsSetUpThroughThePromptAndUnlocksTheGate() {
        TestKeyStore.install()
        // The shadow manager reports that biometrics can authenticate, so the screen offers
        // biometric setup.
        Shadow.extract<ShadowBiometricManager>(compose.activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        signIn(StubServer.MEMBER_PASSWORD)
        compose.waitForText("Enable biometrics")
        // The settings dialog's confirm runs this on the main thread once the account password is
        // accepted; under the test harness its coroutine resumes off the main thread.
        AppSecurity.saveBiometric(compose.activity, StubServer.MEMBER_EMAIL, StubServer.MEMBER_PASSWORD, {}, { throw AssertionError(it) })
        // recognise is set once the prompt is shown; !! makes the test fail if no prompt was
        // opened.
        TestBiometricPrompt.recognise!!()
        compose.waitForIdle()
        assertTrue(AppSecurity.biometricEnabled(compose.activity))

        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("Use biometric unlock").performClick()
        TestBiometricPrompt.recognise!!()
        compose.waitForIdle()
        // The second recognise must sign in the same member that was saved with the biometric
        // setup.
        compose.waitUntil(10_000) { MemberSession.authenticated }
        assertEquals(StubServer.MEMBER_EMAIL, MemberSession.email)
    }
}
