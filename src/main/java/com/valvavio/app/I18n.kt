/*
 * Interface texts by key. The app is in English only, so a key reads as its capitalised word.
 */
package com.valvavio.app

object I18n {
    fun t(key: String): String = key.replaceFirstChar { it.uppercase() }
}
