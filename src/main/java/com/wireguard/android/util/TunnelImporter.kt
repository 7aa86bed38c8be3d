/*
 * Imports one picked config file as a new tunnel named after the file, with the provider query and
 * read on the IO dispatcher, and reports the outcome through the callback instead of throwing.
 */
package com.wireguard.android.util

import android.content.*
import android.net.*
import android.provider.*
import com.wireguard.android.*
import com.wireguard.config.*
import kotlinx.coroutines.*

object TunnelImporter {
    suspend fun importTunnel(contentResolver: ContentResolver, uri: Uri, messageCallback: (CharSequence) -> Unit) {
        try {
            // The name comes from the provider's display name, else the URI's last path segment,
            // else empty text, which then fails the .conf check.
            val fileName = withContext(Dispatchers.IO) {
                contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null }
            } ?: uri.lastPathSegment ?: ""
            require(fileName.endsWith(".conf")) { "$fileName is not a .conf file" }
            val config = withContext(Dispatchers.IO) { contentResolver.openInputStream(uri)!!.use { Config.parse(it) } }
            val tunnel = Application.getTunnelManager().create(fileName.removeSuffix(".conf"), config)
            messageCallback("Imported tunnel ${tunnel.name}")
        } catch (e: Exception) {
            messageCallback("Cannot import $uri: ${e.message}")
        }
    }
}
