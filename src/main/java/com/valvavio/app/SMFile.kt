/*
 * Holds a file's name together with its raw byte content.
 */
package com.valvavio.app

data class SMFile(val filename: String, val bytes: ByteArray)
