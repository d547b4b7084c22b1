package com.valvavio.app

/** One full message with its headers, text and attachments. */
data class MailMessage(
    val subject: String,
    val from: String,
    val to: String,
    val cc: String,
    val replyTo: String,
    val date: String,
    val text: String,
    val messageId: String,
    val references: String,
    val senderTier: String,
    val attachments: List<MailAttachment>,
)
