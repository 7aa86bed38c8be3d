/*
 * Decrypts Base64 RSA/PKCS#1 text with the private key under a fixed Android key store alias; the
 * store is loaded once, on first use.
 */
package com.wireguard.android.util

import android.util.*
import java.security.*
import javax.crypto.*

object KeyMan {
    val keyStore: KeyStore by lazy { KeyStore.getInstance("AndroidKeyStore").apply { load(null) } }

    fun rsaDecrypt(text: String): ByteArray = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        .apply { init(Cipher.DECRYPT_MODE, keyStore.getKey("DaoNetAuRSA", null)) }.doFinal(Base64.decode(text, 0))
}
