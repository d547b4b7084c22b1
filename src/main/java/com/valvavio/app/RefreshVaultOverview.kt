/*
 * Wraps a call to refresh on the given data state as a suspend function object.
 */
package com.valvavio.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class RefreshVaultOverview(
    private val data: MutableState<JSONObject>
) : suspend () -> Unit {
    override suspend fun invoke() {
            refresh(data)
    }
}
