package com.valvavio.app

/** A folder's messages together with the total message count. */
data class MailFolder(val messages: List<MailSummary>, val total: Int)
