/*
 * Handles member-only delivery records through one endpoint: listing them, creating a time-limited
 * access grant for a file and recipient, and revoking a grant by id.
 */
package com.valvavio.app

import android.net.Uri
import java.time.Instant
import org.json.JSONObject

object SecureDeliveryApi {
    private const val path = "/api/member/delivery"

    suspend fun list(): JSONObject = ValvavioServices.get(path)

    suspend fun create(
        fileId: String,
        recipient: String,
        available: Long,
        expires: Long
    ): JSONObject {
        require(MemberSession.authenticated)
        require(expires > available)
        // Thirty days is 2,592,000,000 ms. For example, available 0 with expires 2,592,000,001 is
        // rejected.
        require(expires - available <= 30L * 24 * 60 * 60 * 1000) {
            "Maximum access duration is 30 days."
        }

        return ValvavioServices.post(
            path,
            JSONObject()
                .put("fileId", fileId)
                .put("recipient", recipient.trim())
                .put("available", Instant.ofEpochMilli(available).toString())
                .put("expires", Instant.ofEpochMilli(expires).toString())
        )
    }

    suspend fun revoke(id: String): JSONObject =
        ValvavioServices.delete("$path?id=${Uri.encode(id)}")
}
