/*
 * Suspending wrapper that passes the busy, error, message list, total and folder state to refresh
 * unchanged.
 */
package com.valvavio.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private suspend fun refreshMail(
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    messages: MutableState<List<MailSummary>>,
    total: MutableIntState,
    folder: MutableState<String>
) = refresh(busy, error, messages, total, folder)
