package io.grpc

import android.util.*
import java.security.*
import java.security.spec.*
import javax.crypto.*
import javax.crypto.spec.*

object Metadata {
    /** The DAU server's root RSA public key, X.509 in Base64. */
    const val ROOT_RSA_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApuAFvfUkMgH2V6w7+DfJe/NAZUbArusIbXlf1I8J7z2Grx6dHCnmcsOuU/mbbCkAOfM31Wpf8QBAc19iwPXn6liRMhKucnlLbDc7bG7BMVPMyyZMF/aCcUJ7e9lCXoRlUV4NmNK5GSk1vtbr47uPX+AlxVU2QVum86sGgLSU6siZHBMWJDFaJgEyiW2irQneBFTxKJKgnrdXqZ3MA+33pB4y3DSUu4TfnJM03tCAgQWf3I2YPnpxPwpS2fvpM9M6cnCBu6exsO62UWS36rT5aeWif2QlvycRpVc8XjtIMLJPPEiikH3V4QFNZGMph++QTfXSpG2EJb1WegpmxZswDQIDAQAB"

    fun encryptWithRootRSA(data: ByteArray): String? = encrypt("RSA/ECB/PKCS1Padding", data) {
        init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(ROOT_RSA_KEY, 0))))
    }

    fun aesEncrypt(text: String, key: SecretKey, iv: ByteArray): String? =
        encrypt("AES/CBC/PKCS5Padding", text.toByteArray()) { init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv)) }

    private fun encrypt(transformation: String, data: ByteArray, init: Cipher.() -> Unit) = runCatching {
        Base64.encodeToString(Cipher.getInstance(transformation).apply(init).doFinal(data), Base64.NO_WRAP)
    }.getOrNull()
}
