package com.valvavio.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import com.valvavio.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.animation.ValueAnimator

/** Starts the stub server once per test sandbox and points the app's hosts at it. */
object TestServer {
    val server = StubServer()
    val url: String by lazy { server.start() }
    /** A real PNG: the app's logo. */
    val png: ByteArray by lazy { File("src/main/res/drawable-nodpi/valvavio_logo.png").readBytes() }

    /**
     * Starts the server and turns animations off, as a device's "remove animations" setting does:
     * the loading mark otherwise loops for as long as it shows, and Compose never idles.
     */
    fun start() {
        System.setProperty("valvavio.server", url)
        ValueAnimator.setDurationScale(0f)
    }

    fun signIn() {
        start()
        runBlocking { check(ValvavioApi.login(StubServer.MEMBER_EMAIL, StubServer.MEMBER_PASSWORD).ok) }
        MemberSession.activate(StubServer.MEMBER_EMAIL, StubServer.MEMBER_PASSWORD)
    }

    /** A document offered as a content URI with a name, size and type, as a picker hands it over. */
    fun document(context: Context, name: String, bytes: ByteArray): Uri {
        File(context.cacheDir, "picked").apply { mkdirs() }.resolve(name).writeBytes(bytes)
        Robolectric.setupContentProvider(TestDocuments::class.java, TestDocuments.AUTHORITY)
        return Uri.parse("content://${TestDocuments.AUTHORITY}/$name")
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

/** Waits until the control showing [text] is enabled: screens disable their controls while a load runs. */
fun ComposeTestRule.waitUntilEnabled(text: String) =
    waitUntil(10_000) { onAllNodes(hasText(text) and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

/** Serves the files under cache/picked, as a document provider does. */
class TestDocuments : ContentProvider() {
    companion object { const val AUTHORITY = "com.valvavio.test.documents" }
    private fun file(uri: Uri) = File(context!!.cacheDir, "picked/" + uri.lastPathSegment)
    override fun onCreate() = true
    override fun getType(uri: Uri) = when (uri.lastPathSegment!!.substringAfterLast('.')) {
        "png" -> "image/png"
        "pdf" -> "application/pdf"
        else -> "text/plain"
    }
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(file(uri).name, file(uri).length())) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
