package com.valvavio.app

import com.valvavio.stub.StubServer
import kotlinx.coroutines.runBlocking

/** Starts the stub server once per test sandbox and points the app's hosts at it. */
object TestServer {
    val url: String by lazy { StubServer().start().also { System.setProperty("valvavio.server", it) } }

    fun signIn() {
        url
        runBlocking { check(ValvavioApi.login(StubServer.MEMBER_EMAIL, StubServer.MEMBER_PASSWORD).ok) }
        MemberSession.activate(StubServer.MEMBER_EMAIL, StubServer.MEMBER_PASSWORD)
    }
}
