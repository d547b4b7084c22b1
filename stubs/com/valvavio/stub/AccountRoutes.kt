/*
 * Part of the stand-in for the remote service (see StubServer.kt): the Account endpoints.
 */
package com.valvavio.stub

fun StubServer.accountRoutes() {
}
