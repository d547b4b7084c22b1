/*
 * Keeps the signed-in address and mailbox password in memory under an eight-hour lease timed by
 * elapsedRealtime. email is Compose state that the UI observes.
 */
package com.valvavio.app

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object MemberSession {
    /**
     * 8 × 60 × 60 × 1000 = 28,800,000 ms.
     */
    private const val LEASE_MS = 8L * 60L * 60L * 1_000L
    var email by mutableStateOf<String?>(null)
        private set
    private var mailboxPassword: String? = null
    private var expiresAt = 0L
    /** The name shown on the account card: the part of the address before the @. */
    val displayName: String get() = email.orEmpty().substringBefore('@')
    val authenticated: Boolean get() = email != null && SystemClock.elapsedRealtime() < expiresAt

    fun activate(address: String, password: String) {
        mailboxPassword = password
        expiresAt = SystemClock.elapsedRealtime() + LEASE_MS
        email = address.trim().lowercase()
    }

    /**
     * After the lease runs out this returns null even though email stays set until clear().
     */
    fun passwordForMail(): String? = if (authenticated) mailboxPassword else null

    fun clear() {
        mailboxPassword = null
        expiresAt = 0L
        email = null
        ValvavioApi.clearSession()
    }
}
