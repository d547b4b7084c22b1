package com.valvavio.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import com.valvavio.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import android.animation.ValueAnimator

/** Starts the stub server once per test sandbox and points the app's hosts at it. */
object TestServer {
    val url: String by lazy { StubServer().start().also { System.setProperty("valvavio.server", it) } }
    /** A real PNG: the app's logo. */
    val png: ByteArray by lazy { File("src/main/res/drawable-nodpi/valvavio_logo.png").readBytes() }

    /**
     * Starts the server and turns animations off, as a device's "remove animations" setting does:
     * the loading mark otherwise loops for as long as it shows, and Compose never idles.
     */
    fun start() {
        url
        ValueAnimator.setDurationScale(0f)
    }

    fun signIn() {
        start()
        runBlocking { check(ValvavioApi.login(StubServer.MEMBER_EMAIL, StubServer.MEMBER_PASSWORD).ok) }
        MemberSession.activate(StubServer.MEMBER_EMAIL, StubServer.MEMBER_PASSWORD)
    }

    /** A document offered as a content URI with a type, as a picker hands it over. */
    fun document(context: Context, name: String, bytes: ByteArray): Uri {
        val file = File(context.cacheDir, "journal-share/picked").apply { mkdirs() }.resolve(name).apply { writeBytes(bytes) }
        return FileProvider.getUriForFile(context, "${context.packageName}.journalshare", file)
    }

    /** Answers the activity's pending document picker with [uri]. */
    fun pick(activity: Activity, uri: Uri) {
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
}

fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitForText(text: String) = waitUntil(10_000) { shows(text) }
