/*
 * Runs one encrypted request and reply exchange with the DAU server. buildDsrPost draws a fresh
 * session key and stores it in fields, while post builds the body, sends it and decrypts the reply
 * with those same fields, so the two must run in that order on one instance. fetch keeps the
 * result in dsrContent, and sendMsg or execute pass it, with the context, to onFinish through
 * ExecuteCallback.
 */
package com.wireguard.android.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.wireguard.android.configStore.Constants
import com.wireguard.android.configStore.configManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.time.Instant
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

class DauSecureRequest(
    val context: Context,
    val onStart: () -> Unit,
    val onFinish: (Context, String?) -> Unit,
) {
    private val TAG = "DauSecureRequest"
    /**
     * The lowercase name of this value is the request path, so the body is posted to /dau/
     * followed by that name.
     */
    val dsrType = Constants.Companion.DsrType.TUNNEL_FETCH
    /**
     * Each buildDsrPost call replaces the key and IV, and post reads them back, so a second
     * request on the same instance overwrites them.
     */
    private var aesKey: SecretKey? = null
    private var aesIV: ByteArray? = null
    var dsrContent: String? = null
    val postData = ""

    /** Hands on the fetched tunnels saved as .conf files (none when the fetch failed). */
    constructor(context: Context, onStart: () -> Unit, onSaved: (List<Uri>, ContentResolver, configManager) -> Unit) :
        this(context, onStart, { c, content ->
            onSaved(content?.let { DauMessages.saveTunnelConfFiles(c, it) }.orEmpty(), c.contentResolver, configManager.getInstance(c))
        })

    /** Posts postData for dsrType, keeps the decrypted reply (null on failure) in dsrContent, then runs onFinish. */
    fun sendMsg() {
        onStart()
        fetch()
        ExecuteCallback(onFinish, this)()
    }

    /** sendMsg off the main thread, with onFinish on the main thread. */
    fun execute() {
        // onStart runs on the calling thread and fetch runs on a new thread. The callback is then
        // posted to the main looper, so onFinish sees dsrContent already set.
        onStart()
        thread {
            fetch()
            Handler(Looper.getMainLooper()).post(RunOnUiThreadAction(ExecuteCallback(onFinish, this)))
        }
    }

    private fun fetch() {
        // Any exception from building, sending or decrypting is caught here and leaves dsrContent
        // null.
        dsrContent = runCatching { post(dsrType.name.lowercase(), postData) }.getOrNull()
    }

    /** Posts buildDsrPost(postData) to /dau/<path>; returns the reply decrypted with the session key. */
    fun post(path: String, postData: String): String {
        // The !! throws when the build fails, and fetch turns that exception into a null result.
        val formData = buildDsrPost(context, postData).first!!
        val reply = sendHttpPostRequest("http://${Constants.dauServer(context)}/dau/$path", formData).second
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.DECRYPT_MODE, aesKey, IvParameterSpec(aesIV)) }
        // Base64 flag 0 is the default decoding. Decryption uses the key and IV that buildDsrPost
        // has just stored.
        return String(cipher.doFinal(Base64.decode(reply, 0)))
    }

    fun buildDsrPost(context: Context, postData: String): Pair<String?, String?> {
        // get config manager instance
        val configManager = configManager.getInstance(context)

        val dsrSessionKey = try {
            val random = SecureRandom()
            // The 48 bytes are split in two: bytes 0 to 31 become the 256-bit AES key and bytes 32
            // to 47 become the 16-byte CBC IV.
            val sessionKey = ByteArray(48)
            random.nextBytes(sessionKey)
            sessionKey
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
        if (dsrSessionKey != null) {
            val aesKeyBytes = dsrSessionKey.copyOfRange(0, 32)
            val aesIvBytes = dsrSessionKey.copyOfRange(32, dsrSessionKey.size)
            aesKey = SecretKeySpec(aesKeyBytes, "AES")
            aesIV = aesIvBytes
        } else {
            Log.e("DaoNetVPN/KeyMan","fail to generate session AES key")
            aesKey = null
            aesIV = null
        }
        if (aesKey == null) {
            Log.e(TAG, "buildDsrPost: AES Key or IV is null in buildTsSession")
            return Pair(null,null)
        }
        // The 48 key and IV bytes are wrapped together under the root RSA key, and a null result
        // ends the build.
        val encryptedAesKey = DauCrypto.encryptWithRootRSA(aesKey!!.encoded + aesIV!!)

        if (encryptedAesKey == null) {
            Log.e(TAG, "buildDsrPost: Encryption of AES Key and IV failed.")
            return Pair(null,null)
        }

        val clientId = configManager.sharedPreferences.getString("clientId", "") ?: ""
        val timeStamp = Instant.now().epochSecond
        // The plaintext is three CRLF-terminated lines: the client id (empty if it is unset), the
        // epoch seconds and the payload.
        val encryptedClientID = DauCrypto.aesEncrypt("$clientId\r\n${timeStamp}\r\n${postData}\r\n",aesKey!!, aesIV!!)

        if (encryptedClientID == null) {
            Log.e(TAG, "buildDsrPost: Encryption of clientID failed.")
            return Pair(null,null)
        }
        // The body holds two CRLF-terminated lines, first the wrapped key and then the encrypted
        // payload. The timestamp is also returned, but post reads only the first element.
        val formData = "${encryptedAesKey}\r\n${encryptedClientID}\r\n"
        return Pair(formData,timeStamp.toString())
    }

    companion object {
        @JvmStatic
        fun sendHttpPostRequest(urlString: String, data: String): Pair<Int,String> {
            val url = URL(urlString)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "text/plain")

            try {
                val outputStreamWriter = OutputStreamWriter(connection.outputStream)
                outputStreamWriter.write(data)
                outputStreamWriter.flush()

                val responseCode = connection.responseCode
                val response = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }

                return Pair(responseCode,response)
            } finally {
                connection.disconnect()
            }
        }
    }
}
