/*
 * Part of the stand-in for the remote service (see StubServer.kt): the Social endpoints.
 */
package com.valvavio.stub

fun StubServer.socialRoutes() {
}
