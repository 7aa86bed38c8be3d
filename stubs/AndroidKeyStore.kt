/*
 * Stand-in for the Android key store, which Robolectric lacks: a JCA provider with an in-memory key
 * store and an RSA key-pair generator taking a KeyGenParameterSpec. What the app doesn't call throws.
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.*
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration

class AndroidKeyStore : Provider("AndroidKeyStore", "1", "key store stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.RSA", Generator::class.java.name)
    }

    /** Holds only the public key, all the app reads of a certificate. */
    class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(k: PublicKey?) = no()
        override fun verify(k: PublicKey?, p: String?) = no()
        override fun toString() = "certificate of $key"
    }

    class Generator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun initialize(keysize: Int, random: SecureRandom?) = no()
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance("RSA")
            .apply { initialize(if (spec.keySize > 0) spec.keySize else 2048) }.generateKeyPair().also { pairs[spec.keystoreAlias] = it }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetEntry(a: String, p: KeyStore.ProtectionParameter?) =
            pairs[a]?.let { KeyStore.PrivateKeyEntry(it.private, arrayOf(KeyCertificate(it.public))) }
        override fun engineGetKey(a: String, p: CharArray?): Key? = pairs[a]?.private
        override fun engineGetCertificate(a: String): Certificate? = pairs[a]?.let { KeyCertificate(it.public) }
        override fun engineContainsAlias(a: String) = pairs.containsKey(a)
        override fun engineLoad(s: InputStream?, p: CharArray?) {}
        override fun engineIsKeyEntry(a: String): Boolean = no()
        override fun engineIsCertificateEntry(a: String): Boolean = no()
        override fun engineGetCertificateChain(a: String): Array<Certificate> = no()
        override fun engineGetCreationDate(a: String): Date = no()
        override fun engineDeleteEntry(a: String) = no()
        override fun engineAliases(): Enumeration<String> = no()
        override fun engineSize(): Int = no()
        override fun engineSetKeyEntry(a: String, k: Key, p: CharArray?, c: Array<Certificate>?) = no()
        override fun engineSetKeyEntry(a: String, k: ByteArray, c: Array<Certificate>?) = no()
        override fun engineSetCertificateEntry(a: String, c: Certificate) = no()
        override fun engineGetCertificateAlias(c: Certificate): String = no()
        override fun engineStore(s: OutputStream, p: CharArray?) = no()
    }

    companion object {
        private val pairs = java.util.concurrent.ConcurrentHashMap<String, KeyPair>()
        private fun no(): Nothing = throw UnsupportedOperationException("not used by the app")
    }
}
