/*
 * Part of the stand-in for the remote service (see StubServer.kt): the Vault endpoints.
 */
package com.valvavio.stub

fun StubServer.vaultRoutes() {
}
