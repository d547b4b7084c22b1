/*
 * Holds the index, filename, size and content type of one message attachment.
 */
package com.valvavio.app

data class MailAttachment(val index: Int, val filename: String, val size: Long, val contentType: String)
