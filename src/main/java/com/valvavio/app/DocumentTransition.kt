/*
 * Timed flag: begin arms it, finish clears it, and allowed is true only while armed and within 120
 * seconds of begin.
 */
package com.valvavio.app

import android.os.SystemClock

object DocumentTransition {
    private var pending = false
    private var startedAt = 0L

    fun begin() {
        startedAt = SystemClock.elapsedRealtime()
        pending = true
    }

    fun finish() {
        pending = false
        startedAt = 0L
    }

    fun allowed(): Boolean = pending &&
        SystemClock.elapsedRealtime() - startedAt < 120_000L
}
