/*
 * Reads one message from the current folder into Compose state, setting its uid and content only
 * after the read succeeds, storing an error text on failure, and clearing busy in every case.
 */
package com.valvavio.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun openMessage(
    item: MailSummary,
    folder: MutableState<String>,
    openedUid: MutableLongState,
    opened: MutableState<MailMessage?>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val message = PrivateMailApi.read(folder.value, item.uid)
        openedUid.longValue = item.uid
        opened.value = message
    } catch (cancelled: CancellationException) {
        // Rethrown so coroutine cancellation propagates rather than showing as an error.
        throw cancelled
    } catch (failure: Exception) {
        error.value = failure.message ?: "Unable to open message."
    } finally {
        busy.value = false
    }
}
