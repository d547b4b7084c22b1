/*
 * Wraps Compose state holders in small read and write helpers, and runs suspending vault work on a
 * coroutine scope. runTask ties them together. It checks and sets the shared busy flag, resets the
 * error, notice, progress and the done and total counters, then launches the task. Callers that
 * pass the same busy state therefore cannot overlap tasks. refresh fetches the vault overview and
 * stores it in the given state.
 */
package com.valvavio.app

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun readOverview(state: MutableState<JSONObject?>): JSONObject? = state.value

fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun readNotice(state: MutableState<String>): String = state.value

private fun readError(state: MutableState<String>): String = state.value

fun readFilter(state: MutableState<String>): String = state.value

private fun readQuery(state: MutableState<String>): String = state.value

private fun readTitle(state: MutableState<String?>): String? = state.value

fun readUploadFile(state: MutableState<VaultUploadFile?>): VaultUploadFile? = state.value

private fun readDetail(state: MutableState<JSONObject?>): JSONObject? = state.value

fun readFolder(state: MutableState<String>): String = state.value

fun readPath(state: MutableState<String>): String = state.value

private fun readName(state: MutableState<String?>): String? = state.value

private fun readItem(state: MutableState<JSONObject?>): JSONObject? = state.value

fun readLabel(state: MutableState<String?>): String? = state.value

private fun readProgress(state: MutableFloatState): Float = state.floatValue

/**
 * If VaultApi.overview() throws, the exception propagates and setOverview is never reached, so the
 * previous overview stays in the state.
 */
suspend fun refresh(state: MutableState<JSONObject?>) {
    setOverview(state, VaultApi.overview())
}

// Runs one vault task at a time; clears the error, notice and progress before it starts.
fun runTask(
    done: AtomicLong,
    total: AtomicLong,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    progress: MutableFloatState,
    context: Context,
    task: suspend () -> Unit,
) {
    // A call made while a task is running returns without launching anything, so that request is
    // dropped rather than queued.
    if (readBusy(busy)) return
    setBusy(busy, true)
    setError(error, "")
    setNotice(notice, "")
    done.set(0)
    total.set(0)
    setProgress(progress, 0f)
    scope.launch {
        try {
            task()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels and is not recorded or shown
            // as an error.
            throw e
        } catch (e: Exception) {
            // Any other exception is recorded with the application context and its message shown,
            // falling back to the fixed text when the message is null.
            CrashDiagnostics.record(context.applicationContext, e, "Vault operation")
            setError(error, e.message ?: "Operation failed.")
        } finally {
            // Runs whether the task returns, throws or is cancelled, so busy is cleared once the
            // body has started.
            setBusy(busy, false)
        }
    }
}

private fun applyQuery(s: String, state: MutableState<String>) {
    setQuery(state, s)
}
