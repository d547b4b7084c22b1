/*
 * Passes the context and the chosen URIs straight to readSecureFiles and returns its list.
 */
package com.valvavio.app

import android.content.Context
import android.net.Uri

private fun selectSecureFiles(context: Context, uris: List<Uri>): List<SMFile> = readSecureFiles(context, uris)
