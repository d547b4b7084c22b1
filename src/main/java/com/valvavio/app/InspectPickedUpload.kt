/*
 * Suspend function object that inspects a chosen Uri through the content resolver, stores the
 * result as the pending upload, and opens the upload dialog.
 */
package com.valvavio.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

private class InspectPickedUpload(
    private val context: Context,
    private val uri: Uri,
    private val pending: MutableState<VaultUploadFile?>,
    private val quality: MutableState<String>,
    private val folder: MutableState<String>,
    private val destination: MutableState<String>,
    private val dialog: MutableState<String>
) : suspend () -> Unit {
    override suspend fun invoke() {
            pending.value = VaultTransfer.inspect(context.contentResolver, uri)
            // A blank quality keeps the upload button disabled until one is chosen, and
            // destination defaults to the current folder.
            quality.value = ""
            destination.value = folder.value
            dialog.value = "upload"
    }
}
