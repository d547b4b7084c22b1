/*
 * Holds one attachment's name, MIME type and raw content.
 */
package com.valvavio.app

data class OutgoingMailFile(
    val filename: String,
    val contentType: String,
    val bytes: ByteArray,
)
