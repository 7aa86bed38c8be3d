// Stand-in for the Android key store, which Robolectric lacks: its keys live in a map, not in keystore2.
package stubs

import android.security.keystore.*
import android.security.keystore2.*
import java.security.*
import java.security.cert.Certificate
import java.security.spec.*

class AndroidKeyStore : Provider("AndroidKeyStore", "1", "key store stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.RSA", Generator::class.java.name)
    }

    class Generator : KeyPairGenerator("RSA") {
        private lateinit var alias: String
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        /**
         * Always makes 2048-bit RSA and ignores the spec's key size, which Android's key store
         * honours.
         */
        override fun generateKeyPair() = getInstance("RSA").apply { initialize(2048) }.generateKeyPair().also { pairs[alias] = it }
    }

    class Store : AndroidKeyStoreSpi() {
        override fun engineGetEntry(alias: String, p: KeyStore.ProtectionParameter?) =
            engineGetKey(alias, null)?.let { KeyStore.PrivateKeyEntry(it, arrayOf(engineGetCertificate(alias))) }
        override fun engineGetKey(alias: String, password: CharArray?) = pairs[alias]?.private
        override fun engineGetCertificate(alias: String) = pairs[alias]?.public?.let(::KeyCertificate)
    }

    /** Holds only the public key, all the app reads of a certificate. */
    class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        /**
         * Throws here, whereas Android's key store returns a self-signed certificate's encoding.
         */
        override fun getEncoded() = TODO()
        override fun verify(k: PublicKey?) = TODO()
        override fun verify(k: PublicKey?, p: String?) = TODO()
        override fun toString() = "certificate of $key"
    }

    companion object {
        private val pairs = mutableMapOf<String, KeyPair>()
    }
}
