/*
 * Bundles a downloaded file's name, content type and raw bytes.
 */
package com.valvavio.app

data class DownloadedAttachment(
    val filename: String,
    val contentType: String,
    val bytes: ByteArray
)
