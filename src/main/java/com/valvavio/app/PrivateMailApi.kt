/*
 * Collects valid addresses from the "value" array of a JSON reply. Text that cannot be parsed
 * falls back to a regex scan.
 */
package com.valvavio.app

import org.json.JSONArray
import org.json.JSONObject

fun extractMailAddresses(value: String): List<String> {
    val pattern = Regex("[A-Za-z0-9.!#\$%&'*+/=?^_`{|}~-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    val values = try {
        val array = JSONObject(value).optJSONArray("value") ?: JSONArray()
        buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index)
                val emailAddress = item?.optString("address").orEmpty()
                if (emailAddress.matches(pattern)) add(emailAddress)
            }
        }
    } catch (_: Exception) {
        pattern.findAll(value).map { it.value }.toList()
    }
    // Drops case-only duplicates and keeps the first spelling.
    return values
        .distinctBy { it.lowercase() }
}
