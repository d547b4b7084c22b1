/*
 * A document picked for upload to the vault: its display name, its size in bytes (-1 when the
 * provider does not tell) and where to read it.
 */
package com.valvavio.app

import android.net.Uri

data class VaultUploadFile(val name: String, val bytes: Long, val uri: Uri)
