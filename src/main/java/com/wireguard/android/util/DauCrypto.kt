/*
 * Encrypts bytes with a built-in RSA public key, or text with AES-CBC. The result is Base64
 * without line breaks, or null if any step throws.
 */
package com.wireguard.android.util

import android.util.*
import java.security.*
import java.security.spec.*
import javax.crypto.*
import javax.crypto.spec.*

object DauCrypto {
    const val ROOT_RSA_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCjwQ4D8sSZTq/WWJ6SGS01C9TUiXHOrU/szgnUT5KRhz4bGtnZ059H9VAvOQBOQp674KpORkLlVjgixl6LTD1Np1Au0yZS3jUKdf+GvJvIaCQrf2opH/Z7d4onRlDJct5kg2nNXRV12Akrtbj+PPlGrVhKTEFEaw99j+SNjrXG6wIDAQAB"

    fun encryptWithRootRSA(data: ByteArray): String? = encrypt("RSA/ECB/PKCS1Padding", data) {
        // Data longer than the RSA key permits with PKCS#1 padding makes doFinal throw, which
        // yields null.
        init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(ROOT_RSA_KEY, 0))))
    }

    fun aesEncrypt(text: String, key: SecretKey, iv: ByteArray): String? =
        encrypt("AES/CBC/PKCS5Padding", text.toByteArray()) { init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv)) }

    private fun encrypt(transformation: String, data: ByteArray, init: Cipher.() -> Unit) = runCatching {
        Base64.encodeToString(Cipher.getInstance(transformation).apply(init).doFinal(data), Base64.NO_WRAP)
    }.getOrNull()
}
