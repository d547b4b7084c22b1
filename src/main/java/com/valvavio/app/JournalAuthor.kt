/*
 * Immutable author profile record: display strings plus an integer total.
 */
package com.valvavio.app

data class JournalAuthor(
    val name: String,
    val bio: String,
    val email: String,
    val avatarId: String,
    val badge: String,
    val total: Int
)
