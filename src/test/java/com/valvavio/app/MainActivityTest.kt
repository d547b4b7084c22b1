/*
 * Robolectric Compose tests of MainActivity as a whole. start signs in, visits Delivery links and
 * each tab in turn, prints the semantics tree of every page and ends back on Home. The second test
 * feeds a fake crash to the default uncaught-exception handler after CrashDiagnostics.install. It
 * then recreates the activity and checks that the error notice shows, that it goes away on Dismiss
 * and that the stored report is then empty.
 */
package com.valvavio.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /** The README's start command: MainActivity against the stub server, printing what each page shows. */
    @Test
    fun start() {
        TestServer.signIn()
        println(compose.onRoot(useUnmergedTree = true).printToString())
        compose.onNodeWithText("Delivery links").performClick()
        compose.waitForText("Delivery history")
        // The first node with each label is clicked, since a label can also appear in page
        // content. waitForIdle lets the tab settle before its tree is printed.
        listOf("Mail", "Vault", "Social", "Account", "Secure").forEach { tab ->
            compose.onAllNodesWithText(tab)[0].performClick()
            compose.waitForIdle()
            println("== $tab ==\n" + compose.onRoot(useUnmergedTree = true).printToString())
        }
        compose.onNodeWithText("Home").performClick()
        compose.onNodeWithText("Delivery links").assertExists()
    }

    @Test
    fun crashIsReportedOnTheNextStartUntilDismissed() {
        val context = compose.activity.applicationContext
        // Makes sure a default handler exists before CrashDiagnostics.install runs; the
        // placeholder does nothing with the crash.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        CrashDiagnostics.install(context)
        // The handler is called directly instead of throwing, so the test thread keeps running
        // while the crash is recorded.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        // Recreating the activity stands in for the next start of the app.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Unexpected application error").assertExists()
        compose.onNodeWithText("Dismiss").performClick()
        compose.onNodeWithText("Unexpected application error").assertDoesNotExist()
        // Dismissing also empties what CrashDiagnostics.read returns.
        assertEquals("", CrashDiagnostics.read(context))
    }
}
