/*
 * Bundles a list of posts, a boolean flag and an optional author profile.
 */
package com.valvavio.app

data class JournalBatch(
    val posts: List<JournalPost>,
    val more: Boolean,
    val profile: JournalAuthor?
)
