/*
 * Immutable value holding one journal post, with data-class equality and copy.
 */
package com.valvavio.app

data class JournalPost(
    val id: String,
    val owner: String,
    val body: String,
    val status: String,
    val image: Boolean,
    val created: Long,
    val badge: String,
    val views: Long,
)
