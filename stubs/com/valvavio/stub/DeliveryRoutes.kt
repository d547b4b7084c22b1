/*
 * Part of the stand-in for the remote service (see StubServer.kt): private delivery links for
 * vault files, each with a title and an availability window, listed until revoked.
 */
package com.valvavio.stub

import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

private class Share(val id: String, val owner: String, val fileId: String, val title: String, val available: Long, val expires: Long, val token: String)

private val deliveries = WeakHashMap<StubServer, CopyOnWriteArrayList<Share>>()

fun StubServer.deliveryRoutes() {
    val shares = synchronized(deliveries) { deliveries.getOrPut(this) { CopyOnWriteArrayList() } }
    route("GET", "/api/member/delivery") { call ->
        val email = call.requireMember()
        call.send(200, JSONObject().put("shares", JSONArray(shares.filter { it.owner == email }.map {
            JSONObject().put("id", it.id).put("fileId", it.fileId).put("title", it.title)
                .put("available", it.available).put("expires", it.expires).put("downloads", 0)
        })))
    }
    route("POST", "/api/member/delivery") { call ->
        val email = call.requireMember()
        val body = call.json()
        val fileId = body.optString("fileId")
        val title = body.optString("title").trim()
        val available = body.optLong("availableAt") * 1000
        val expires = body.optLong("expiresAt") * 1000
        if (vaultFile(email, fileId) == null) call.fail(404, "File not found.")
        if (title.isEmpty()) call.fail(400, "Add a delivery title.")
        if (expires <= available) call.fail(400, "The end time must be after the start time.")
        if (expires - available > 30L * 24 * 60 * 60 * 1000) call.fail(400, "Maximum access duration is 30 days.")
        val share = Share(nextId().toString(), email, fileId, title, available, expires, UUID.randomUUID().toString())
        shares += share
        call.send(200, JSONObject().put("ok", true).put("id", share.id).put("shareUrl", "https://portal.example/delivery/${share.token}"))
    }
    route("DELETE", "/api/member/delivery") { call ->
        val email = call.requireMember()
        val share = shares.firstOrNull { it.id == call.query["id"] && it.owner == email } ?: call.fail(404, "Delivery link not found.")
        shares.remove(share)
        call.send(200, JSONObject().put("ok", true))
    }
}
