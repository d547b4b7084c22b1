/*
 * Part of the stand-in for the remote service (see StubServer.kt): the Mail endpoints.
 */
package com.valvavio.stub

fun StubServer.mailRoutes() {
}
