package com.valvavio.app

/** Summary of one message in a folder listing. */
data class MailSummary(
    val uid: Long,
    val subject: String,
    val from: String,
    val date: String,
    val seen: Boolean,
    val senderTier: String,
)
