/*
 * Part of the stand-in for the remote service (see StubServer.kt): the member's social identity
 * and profile photo.
 */
package com.valvavio.stub

import org.json.JSONObject

internal fun StubServer.profileOf(email: String): JSONObject =
    profiles.getOrPut(email) { JSONObject().put("display_name", "").put("bio", "") }

fun StubServer.accountRoutes() {
    route("GET", "/api/member/profile") { call ->
        call.send(200, JSONObject().put("profile", profileOf(call.requireMember())))
    }
    route("POST", "/api/member/profile") { call ->
        val email = call.requireMember()
        val body = call.json()
        val name = body.optString("display_name").trim()
        if (name.isEmpty()) call.fail(400, "A display name is required.")
        if (name.length > 60 || body.optString("bio").length > 500) call.fail(400, "The profile is too long.")
        val profile = JSONObject().put("display_name", name).put("bio", body.optString("bio").trim())
        profiles[email] = profile
        call.send(200, JSONObject().put("ok", true).put("profile", profile))
    }
    route("GET", "/api/member/avatar") { call ->
        val bytes = avatars[call.requireMember()] ?: call.fail(404, "No profile photo.")
        call.sendBytes(200, "image/png", bytes)
    }
    route("POST", "/api/member/avatar") { call ->
        val email = call.requireMember()
        val part = call.parts().firstOrNull { it.name == "avatar" && it.bytes.isNotEmpty() } ?: call.fail(400, "Choose a photo.")
        if (part.bytes.size > 2_000_000) call.fail(413, "Profile photos must be 2 MB or smaller.")
        avatars[email] = part.bytes
        call.send(200, JSONObject().put("ok", true))
    }
    route("DELETE", "/api/member/avatar") { call ->
        avatars.remove(call.requireMember())
        call.send(200, JSONObject().put("ok", true))
    }
}
