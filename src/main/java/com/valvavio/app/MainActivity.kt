/*
 * Runs the Compose screen and signs the member out when the app leaves the foreground. The
 * exception is when DocumentTransition.allowed() is true at stop; then the sign-out waits for a
 * two-minute check on return. onStop records the time and that flag, and onStart uses them and
 * resets them before super.onStart. Compose then shows SecurityGate or ValvavioApp.
 */
package com.valvavio.app

import android.os.Bundle
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {
    private var backgroundAt = 0L
    private var pickerTransition = false

    override fun onStop() {
        super.onStop()
        // Rotation and other configuration changes also stop the activity; skipping them keeps the
        // session alive across a recreate.
        if (!isChangingConfigurations) {
            backgroundAt = SystemClock.elapsedRealtime()
            pickerTransition = DocumentTransition.allowed()
            if (!pickerTransition && AppSecurity.configured(this)) {
                MemberSession.clear()
            }
        }
    }

    override fun onStart() {
        if (backgroundAt != 0L) {
            val elapsed = SystemClock.elapsedRealtime() - backgroundAt
            // The limit is 120000 ms; coming back 150000 ms after the stop clears the session,
            // 90000 ms keeps it.
            if (pickerTransition && elapsed >= 2L * 60L * 1_000L && AppSecurity.configured(this)) {
                MemberSession.clear()
                DocumentTransition.finish()
            }
            // Resetting means a later start without a fresh stop does not repeat the check.
            backgroundAt = 0L
            pickerTransition = false
        }
        super.onStart()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        CrashDiagnostics.install(applicationContext)
        super.onCreate(savedInstanceState)
        // Keeps screen content out of screenshots and the recent-apps preview.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        enableEdgeToEdge()
        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = Blue,
                    background = Porcelain,
                    surface = Color.White,
                    onSurface = Ink,
                ),
            ) {
                CrashReportDialog()
                SignatureEntrance {
                    // email is Compose state, so MemberSession.clear() switches this branch back
                    // to SecurityGate on the next recomposition.
                    if (AppSecurity.configured(this) && MemberSession.email == null) {
                        SecurityGate()
                    } else {
                        ValvavioApp()
                    }
                }
            }
        }
    }
}
