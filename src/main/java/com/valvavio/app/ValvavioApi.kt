/*
 * The shared HTTP client of the app. Every API object sends its calls through client, so they all
 * carry the member's session cookie that login sets and clearSession drops. login and logout talk
 * to the service host's /api/auth endpoints.
 *
 * When the system property valvavio.server is set (for example http://127.0.0.1:8080), calls to the
 * service, members and portal hosts go to that server instead; without it the hosts stay as written.
 */
package com.valvavio.app

import kotlinx.coroutines.Dispatchers
import java.io.IOException
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import org.json.JSONObject

data class LoginResult(val ok: Boolean, val message: String)

object ValvavioApi {
    private val hosts = setOf("service.example", "members.example", "portal.example")
    private val cookies = mutableMapOf<String, Cookie>()

    private val cookieJar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = synchronized(this@ValvavioApi.cookies) {
            cookies.forEach { this@ValvavioApi.cookies[it.name] = it }
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> = synchronized(cookies) { cookies.values.toList() }
    }

    val client: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .addInterceptor { chain ->
            val request = chain.request()
            val server = System.getProperty("valvavio.server")?.toHttpUrlOrNull()
            if (server == null || request.url.host !in hosts) chain.proceed(request)
            else chain.proceed(
                request.newBuilder().url(
                    request.url.newBuilder().scheme(server.scheme).host(server.host).port(server.port).build()
                ).build()
            )
        }
        .build()

    fun clearSession() = synchronized(cookies) { cookies.clear() }

    suspend fun login(email: String, password: String): LoginResult = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().put("email", email.trim()).put("password", password)
            ValvavioServices.post("/api/auth/login", body)
            LoginResult(true, "Signed in.")
        } catch (e: IllegalStateException) {
            LoginResult(false, e.message ?: "Sign-in failed.")
        } catch (e: IOException) {
            // An unreachable service is reported like a refused sign-in, not thrown to the caller.
            LoginResult(false, e.message ?: "Sign-in failed.")
        }
    }

    suspend fun logout() {
        try {
            ValvavioServices.post("/api/auth/logout", JSONObject())
        } finally {
            clearSession()
        }
    }
}
