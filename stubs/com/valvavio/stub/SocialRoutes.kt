/*
 * Part of the stand-in for the remote service (see StubServer.kt): the social journal. Posts are
 * drafts or published; the feed and a member's profile page list published posts newest first,
 * ten to a page, and "mine" lists all of the member's own posts.
 */
package com.valvavio.stub

import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

private class Post(val id: String, val owner: String, var body: String, var status: String, var image: ByteArray?, val created: Long) {
    var views = 0L
    fun json() = JSONObject().put("id", id).put("owner", owner).put("body", body).put("status", status)
        .put("has_image", if (image != null) 1 else 0).put("created_at", created).put("badge", "none").put("views", views)
}

private val journals = WeakHashMap<StubServer, CopyOnWriteArrayList<Post>>()
private const val PAGE_SIZE = 10

fun StubServer.socialRoutes() {
    val posts = synchronized(journals) { journals.getOrPut(this) { CopyOnWriteArrayList() } }
    fun page(call: Call, owner: String?): JSONObject {
        val page = call.query["page"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val list = posts.filter { it.status == "published" && (owner == null || it.owner == owner) }.sortedByDescending { it.created }
        val slice = list.drop(page * PAGE_SIZE).take(PAGE_SIZE)
        return JSONObject().put("posts", JSONArray(slice.map { it.json() })).put("hasMore", list.size > (page + 1) * PAGE_SIZE)
    }
    fun find(call: Call): Post {
        val post = posts.firstOrNull { it.id == call.groups[0] } ?: call.fail(404, "Page not found.")
        if (post.status != "published" && post.owner != call.member) call.fail(404, "Page not found.")
        return post
    }
    fun edit(call: Call, post: Post?) {
        val email = call.requireMember()
        val body = call.field("body").orEmpty()
        val status = call.field("status").orEmpty()
        if (body.trim().isEmpty() || body.length > 5000) call.fail(400, "Write between 1 and 5000 characters.")
        if (status !in listOf("draft", "published")) call.fail(400, "Unknown status.")
        val image = call.parts().firstOrNull { it.name == "image" && it.filename != null }?.bytes
        val target = post ?: Post(nextId().toString(), email, body, status, image, System.currentTimeMillis() + nextId()).also { posts += it }
        if (target.owner != email) call.fail(403, "Only the author can edit this page.")
        target.body = body
        target.status = status
        if (image != null) target.image = image else if (call.field("removeImage") == "1") target.image = null
        call.send(200, JSONObject().put("ok", true).put("post", target.json()))
    }

    route("GET", "/api/social/posts") { call ->
        val email = call.requireMember()
        if (call.query["mine"] == "1") {
            call.send(200, JSONObject().put("posts", JSONArray(posts.filter { it.owner == email }.sortedByDescending { it.created }.map { it.json() })))
        }
        call.send(200, page(call, null))
    }
    route("GET", "/api/social/profile") { call ->
        call.requireMember()
        val email = call.query["email"].orEmpty().trim().lowercase()
        val result = page(call, email)
        val published = posts.filter { it.owner == email && it.status == "published" }
        if (published.isNotEmpty() || profiles.containsKey(email)) {
            val identity = profileOf(email)
            result.put("profile", JSONObject().put("display_name", identity.optString("display_name").ifEmpty { email.substringBefore("@") })
                .put("bio", identity.optString("bio")).put("email", email).put("badge", "none").put("total_posts", published.size)
                .put("avatar_post_id", published.maxByOrNull { it.created }?.id.orEmpty()))
        }
        call.send(200, result)
    }
    route("POST", "/api/social/posts") { call -> edit(call, null) }
    route("GET", "/api/social/posts/([^/]+)") { call ->
        call.requireMember()
        call.send(200, JSONObject().put("post", find(call).json()))
    }
    route("PATCH", "/api/social/posts/([^/]+)") { call -> edit(call, find(call)) }
    route("DELETE", "/api/social/posts/([^/]+)") { call ->
        val post = find(call)
        if (post.owner != call.requireMember()) call.fail(403, "Only the author can delete this page.")
        posts.remove(post)
        call.send(200, JSONObject().put("ok", true))
    }
    route("GET", "/api/social/posts/([^/]+)/views") { call ->
        call.requireMember()
        call.send(200, JSONObject().put("views", find(call).views))
    }
    route("POST", "/api/social/posts/([^/]+)/views") { call ->
        call.requireMember()
        val post = find(call)
        synchronized(post) { post.views += 1 }
        call.send(200, JSONObject().put("views", post.views))
    }
    route("GET", "/api/social/posts/([^/]+)/thumbnail") { call ->
        val image = find(call).image ?: call.fail(404, "No image.")
        call.sendBytes(200, "image/png", image)
    }
    route("GET", "/api/social/posts/([^/]+)/avatar") { call ->
        val photo = avatars[find(call).owner] ?: call.fail(404, "No profile photo.")
        call.sendBytes(200, "image/png", photo)
    }
}
