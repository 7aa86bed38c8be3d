/*
 * Builds the register request, and writes a bundle of tunnel configs to separate files in the
 * cache directory.
 */
package com.wireguard.android.util

import android.content.*
import android.net.*
import android.util.*
import com.wireguard.android.configStore.*
import java.io.*

object DauMessages {
    /** A DSR post of the session client id and the RSA and EC public keys, a line each. */
    fun buildRegisterRequest(context: Context): String? {
        val session = configManager.getInstance(context).sharedPreferences.getString("sessionClientId", "")
        val rsaKey = Base64.encodeToString(KeyMan.keyStore.getCertificate("DaoNetAuRSA").publicKey.encoded, Base64.NO_WRAP)
        val postData = "$session\r\n$rsaKey\r\n${UserKnobs.eccPublicKey(context)}"
        // Only the first element of buildDsrPost's pair is returned.
        return DauSecureRequest(context, {}, { _, _ -> }).buildDsrPost(context, postData).first
    }

    /** In content each tunnel is a line "### <name>.conf" followed by the file's text. */
    fun saveTunnelConfFiles(context: Context, content: String): List<Uri> {
        val dir = File(context.cacheDir, "tunnels").apply { mkdirs() }
        // drop(1) discards whatever precedes the first header. Each part's first line is the file
        // name and the rest is its text. Example: "### a.conf\n[Interface]\n" writes a.conf
        // containing "[Interface]\n". A file of the same name is overwritten.
        return content.split(Regex("^### ", RegexOption.MULTILINE)).drop(1).map {
            val file = File(dir, it.substringBefore('\n'))
            file.writeText(it.substringAfter('\n'))
            Uri.fromFile(file)
        }
    }
}
