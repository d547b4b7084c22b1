/*
 * Passes both states unchanged to refreshMessages and returns its result.
 */
package com.valvavio.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun refreshSecureMessages(
    messages: MutableState<List<JSONObject>>,
    error: MutableState<String>
) = refreshMessages(messages, error)
