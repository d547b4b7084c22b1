/*
 * Launches a document picker only when app security is off or the member is unlocked. Otherwise it
 * shows a toast and returns.
 */
package com.valvavio.app

import android.content.Context
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher

fun <I> ActivityResultLauncher<I>.safeLaunch(context: Context, input: I) {
    if (AppSecurity.configured(context) && !MemberSession.authenticated) {
        Toast.makeText(context, "Please unlock VALVAVIO first.", Toast.LENGTH_SHORT).show()
        return
    }
    DocumentTransition.begin()
    try {
        launch(input)
    } catch (error: Exception) {
        // If the launch fails, the transition started before it is closed again.
        DocumentTransition.finish()
        CrashDiagnostics.record(context.applicationContext, error, "Document launcher")
        Toast.makeText(context, "Unable to open file selection.", Toast.LENGTH_LONG).show()
    }
}

@JvmName("safeLaunchWith")
fun <I> safeLaunch(launcher: ActivityResultLauncher<I>, context: Context, input: I) = launcher.safeLaunch(context, input)
