/*
 * Part of the stand-in for the remote service (see StubServer.kt): the Delivery endpoints.
 */
package com.valvavio.stub

fun StubServer.deliveryRoutes() {
}
