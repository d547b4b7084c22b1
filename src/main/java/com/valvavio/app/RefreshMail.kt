/*
 * Reloads the folder's message list into the busy, error, message list and total state.
 */
package com.valvavio.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

internal suspend fun refreshMail(
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    messages: MutableState<List<MailSummary>>,
    total: MutableIntState,
    folder: MutableState<String>
) {
    busy.value = true
    error.value = ""
    messages.value = emptyList()
    total.intValue = 0
    try {
        val result = PrivateMailApi.list(folder.value)
        messages.value = result.messages
        total.intValue = result.total
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "Unable to load mailbox."
    } finally {
        busy.value = false
    }
}
