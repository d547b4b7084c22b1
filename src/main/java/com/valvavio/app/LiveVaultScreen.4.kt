/*
 * Wraps reads and writes of Compose state holders for the delivery and vault screens, so callers
 * change these values only through one-line functions. refreshDelivery fills the file and share
 * list states from two API calls. runDeliveryTask runs suspend work like that behind a busy flag:
 * it clears the notice, launches the block, and routes any failure message back into the notice
 * state.
 */
package com.valvavio.app

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Small state readers and setters for the delivery and vault screens, a refresh routine for the
// delivery lists, and a launcher that runs a busy-flagged task and reports its failure.
private fun readDeliveryFiles79(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value
private fun readDeliveryShares82(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value
private fun readDeliveryText85(state: MutableState<String>): String = state.value
private fun readDeliveryText88(state: MutableState<String>): String = state.value
private fun readDeliveryText91(state: MutableState<String>): String = state.value
private fun readDeliveryText94(state: MutableState<String>): String = state.value
private fun readDeliveryText97(state: MutableState<String>): String = state.value
private fun readDeliveryText100(state: MutableState<String>): String = state.value
private fun readDeliveryFlag103(state: MutableState<Boolean>): Boolean = state.value
private fun setDeliveryFlag104(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readDeliveryText106(state: MutableState<String>): String = state.value

/**
 * Runs the two requests one after another. If the share listing throws, the files state already
 * holds the new rows, because it is assigned before the second request starts.
 */
private suspend fun refreshDelivery(files: MutableState<List<JSONObject>>, shares: MutableState<List<JSONObject>>) {
    setDeliveryFiles80(files, VaultApi.overview().rows("files"))
    setDeliveryShares83(shares, SecureDeliveryApi.list().rows("shares"))
}

/**
 * A call made while busy is true returns without launching, so a double tap runs block once. The
 * first call sets busy, and the second stops at the check until the finally clears the flag.
 */
private fun runDeliveryTask(scope: CoroutineScope, busy: MutableState<Boolean>, notice: MutableState<String>, block: suspend () -> Unit) {
    if (readDeliveryFlag103(busy)) return
    setDeliveryFlag104(busy, true)
    // Clears any earlier message before launch, so a notice shown afterwards comes from this run.
    setDeliveryText101(notice, "")
    scope.launch {
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // An exception with a null message shows the fixed fallback text instead.
            setDeliveryText101(notice, error.message ?: "Operation failed.")
        } finally {
            // Runs after success, failure or cancellation inside the block, releasing the gate for
            // the next call.
            setDeliveryFlag104(busy, false)
        }
    }
}

/**
 * Each setter below assigns the given value unchanged with no checks, so any validation must
 * happen before the call.
 */
private fun setVaultJson3(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }
private fun setVaultText9(state: MutableState<String>, value: String) { state.value = value }
private fun setVaultText12(state: MutableState<String>, value: String) { state.value = value }
private fun setVaultText15(state: MutableState<String>, value: String) { state.value = value }
private fun setVaultText18(state: MutableState<String>, value: String) { state.value = value }
private fun setVaultText21(state: MutableState<String>, value: String) { state.value = value }
private fun setVaultUpload24(state: MutableState<VaultUploadFile?>, value: VaultUploadFile?) { state.value = value }
private fun setVaultJson27(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }
private fun setVaultText30(state: MutableState<String>, value: String) { state.value = value }
private fun setVaultText33(state: MutableState<String>, value: String) { state.value = value }
private fun setVaultText36(state: MutableState<String>, value: String) { state.value = value }
private fun setVaultJson39(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }
private fun setVaultText42(state: MutableState<String>, value: String) { state.value = value }
/**
 * MutableFloatState is written through floatValue, which stores the primitive float without
 * boxing.
 */
private fun setVaultProgress47(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun setDeliveryFiles80(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }
private fun setDeliveryShares83(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }
private fun setDeliveryText86(state: MutableState<String>, value: String) { state.value = value }
private fun setDeliveryText89(state: MutableState<String>, value: String) { state.value = value }
private fun setDeliveryText92(state: MutableState<String>, value: String) { state.value = value }
private fun setDeliveryText95(state: MutableState<String>, value: String) { state.value = value }
private fun setDeliveryText98(state: MutableState<String>, value: String) { state.value = value }
private fun setDeliveryText101(state: MutableState<String>, value: String) { state.value = value }
private fun setDeliveryText107(state: MutableState<String>, value: String) { state.value = value }
