/*
 * Loads the sent secure messages into the list state; refreshSecureMessages passes both states
 * unchanged to refreshMessages and returns its result.
 */
package com.valvavio.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * CancellationException is rethrown so leaving the screen stops the coroutine instead of showing an
 * error; any other failure only sets the error and keeps the current list. Entries that are not
 * JSON objects become null in optJSONObject and are filtered out.
 */
internal suspend fun refreshMessages(messages: MutableState<List<JSONObject>>, error: MutableState<String>) {
    try {
        val array = SecureMailApi.list().optJSONArray("messages") ?: JSONArray()
        messages.value = List(array.length()) { array.optJSONObject(it) }.filterNotNull()
    } catch (cause: CancellationException) { throw cause }
    catch (cause: Exception) { error.value = cause.message ?: "Unable to refresh." }
}

private suspend fun refreshSecureMessages(
    messages: MutableState<List<JSONObject>>,
    error: MutableState<String>
) = refreshMessages(messages, error)
