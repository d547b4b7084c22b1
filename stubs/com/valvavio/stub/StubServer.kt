/*
 * STAND-IN for VALVAVIO's remote member service, which cannot be had here. A small in-memory HTTP
 * server (JDK com.sun.net.httpserver) that serves the endpoints the app calls on its service,
 * members and portal hosts; the app reaches it through the valvavio.server system property.
 * This file holds the core: one seeded member, sign-in with a session cookie, the Origin check,
 * routing and body parsing. Each area adds its routes from its own *Routes.kt file.
 */
package com.valvavio.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class StubServer {
    companion object {
        const val MEMBER_EMAIL = "member@members.example"
        const val MEMBER_PASSWORD = "valvavio-member-1"
        const val MAIL_PASSWORD = MEMBER_PASSWORD // the app signs in to mail with the account password
        private val origins = setOf("https://service.example", "https://members.example", "https://portal.example")

        /** Starts a server on the port given as the first argument (default 8080) until the process ends. */
        @JvmStatic
        fun main(args: Array<String>) {
            println("VALVAVIO stub server at " + StubServer().start(args.firstOrNull()?.toInt() ?: 8080))
        }
    }

    private class Route(val method: String, val path: Regex, val handler: (Call) -> Unit)

    private val routes = mutableListOf<Route>()
    private val ids = AtomicLong(1)
    private var server: HttpServer? = null
    internal val passwords = ConcurrentHashMap(mapOf(MEMBER_EMAIL to MEMBER_PASSWORD))
    internal val sessions = ConcurrentHashMap<String, String>()
    /** Each member's social identity ({display_name, bio}) and photo, shared by the account and social routes. */
    internal val profiles = ConcurrentHashMap<String, JSONObject>()
    internal val avatars = ConcurrentHashMap<String, ByteArray>()

    init {
        route("POST", "/api/auth/login") { call ->
            val body = call.json()
            val email = body.optString("email").trim().lowercase()
            if (passwords[email] == null || passwords[email] != body.optString("password")) {
                call.fail(401, "The email or password is incorrect.")
            }
            val token = UUID.randomUUID().toString()
            sessions[token] = email
            call.cookie = "session=$token; Path=/; HttpOnly"
            call.send(200, JSONObject().put("ok", true).put("email", email))
        }
        route("POST", "/api/auth/logout") { call ->
            call.sessionToken?.let { sessions.remove(it) }
            call.cookie = "session=; Path=/; Max-Age=0"
            call.send(200, JSONObject().put("ok", true))
        }
        accountRoutes()
        socialRoutes()
        vaultRoutes()
        deliveryRoutes()
        mailRoutes()
        secureMailRoutes()
    }

    fun nextId(): Long = ids.getAndIncrement()

    fun route(method: String, path: String, handler: (Call) -> Unit) {
        routes += Route(method, Regex(path), handler)
    }

    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}"
    }

    fun stop() {
        server?.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val call = Call(this, exchange)
        try {
            val path = exchange.requestURI.path
            val matching = routes.filter { it.path.matches(path) }
            val route = matching.firstOrNull { it.method == exchange.requestMethod }
            when {
                route == null && matching.isEmpty() -> call.fail(404, "Not found.")
                route == null -> call.fail(405, "Method not allowed.")
                exchange.requestMethod != "GET" && exchange.requestHeaders.getFirst("Origin") !in origins ->
                    call.fail(403, "Origin not allowed.")
                else -> {
                    call.groups = route.path.matchEntire(path)!!.groupValues.drop(1)
                    route.handler(call)
                }
            }
        } catch (_: Call.Done) {
        } catch (error: Exception) {
            try { call.send(500, JSONObject().put("error", error.message ?: "Server error.")) } catch (_: Exception) {}
        } finally {
            exchange.close()
        }
    }
}

class Part(val name: String, val filename: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

class Call internal constructor(private val server: StubServer, private val exchange: HttpExchange) {
    internal object Done : RuntimeException()

    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.path
    var groups: List<String> = emptyList()
        internal set
    val query: Map<String, String> = decodeForm(exchange.requestURI.rawQuery.orEmpty())
    val body: ByteArray = exchange.requestBody.readBytes()
    internal var cookie: String? = null

    internal val sessionToken: String?
        get() = header("Cookie")?.split(";")?.map { it.trim() }
            ?.firstOrNull { it.startsWith("session=") }?.substringAfter("=")

    val member: String? get() = sessionToken?.let { server.sessions[it] }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun requireMember(): String = member ?: fail(401, "Sign in required.")

    fun json(): JSONObject = if (body.isEmpty()) JSONObject() else JSONObject(String(body, Charsets.UTF_8))

    fun parts(): List<Part> {
        val type = header("Content-Type").orEmpty()
        if (!type.startsWith("multipart/")) return emptyList()
        val boundary = ("--" + type.substringAfter("boundary=").trim('"')).toByteArray(Charsets.ISO_8859_1)
        val text = String(body, Charsets.ISO_8859_1)
        val delimiter = String(boundary, Charsets.ISO_8859_1)
        return text.split(delimiter).drop(1).dropLast(1).mapNotNull { chunk ->
            val content = chunk.removePrefix("\r\n").removeSuffix("\r\n")
            val headerEnd = content.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val headers = content.substring(0, headerEnd).split("\r\n")
            val disposition = headers.firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
            fun param(key: String) = Regex("$key=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            Part(
                param("name") ?: return@mapNotNull null,
                param("filename")?.let { String(it.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8) },
                headers.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(":")?.trim(),
                content.substring(headerEnd + 4).toByteArray(Charsets.ISO_8859_1)
            )
        }
    }

    fun field(name: String): String? {
        val type = header("Content-Type").orEmpty()
        return when {
            type.startsWith("multipart/") -> parts().firstOrNull { it.name == name && it.filename == null }?.text
            type.startsWith("application/x-www-form-urlencoded") -> decodeForm(String(body, Charsets.UTF_8))[name]
            else -> null
        } ?: query[name]
    }

    fun send(status: Int, body: Any) {
        val text = when (body) {
            is JSONObject, is JSONArray -> body.toString()
            else -> JSONObject.quote(body.toString())
        }
        sendBytes(status, "application/json", text.toByteArray(Charsets.UTF_8))
    }

    fun sendBytes(status: Int, contentType: String, bytes: ByteArray, headers: Map<String, String> = emptyMap()) {
        exchange.responseHeaders.set("Content-Type", contentType)
        cookie?.let { exchange.responseHeaders.add("Set-Cookie", it) }
        headers.forEach { (key, value) -> exchange.responseHeaders.set(key, value) }
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
        throw Done
    }

    fun fail(status: Int, message: String): Nothing {
        send(status, JSONObject().put("error", message))
        throw Done
    }

    private fun decodeForm(text: String): Map<String, String> = text.split("&").filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    }
}
