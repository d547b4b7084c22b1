package com.valvavio.app

/** Outcome of sending a message. */
data class MailSendResult(val saved: Boolean, val rejected: List<String>)
