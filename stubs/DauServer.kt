/*
 * Stand-in for the DAU server, on loopback. It decrypts each secure post with the root RSA private
 * key and the session AES key inside, keeps the registered clients, serves the .conf files of
 * tunnelDir, refuses every licence activation and serves the files of updateDir.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import io.grpc.Metadata
import java.io.File
import java.math.BigInteger
import java.net.*
import java.security.*
import java.security.interfaces.RSAPublicKey
import java.security.spec.*
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.Cipher.*
import javax.crypto.spec.*

object DauServer {
    var tunnelDir: File? = File("stubs/tunnels")
    var updateDir: File? = null
    /** Registered clients' RSA keys, licence expiries (epoch seconds) held per client, refused licence keys. */
    val clients = ConcurrentHashMap<String, PublicKey>()
    val expiries = ConcurrentHashMap<String, Long>()
    val refusedKeys = mutableListOf<String>()
    private val none = ByteArray(0)
    private val rsa = KeyFactory.getInstance("RSA")
    private fun publicKey(text: String) = rsa.generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(text)))
    /** The root private key: the modulus of the app's public key with this private exponent. */
    private val rootKey = rsa.generatePrivate(RSAPrivateKeySpec((publicKey(Metadata.ROOT_RSA_KEY) as RSAPublicKey).modulus,
        BigInteger(1, Base64.getDecoder().decode("G5tQF97oQAWnFVX/Dc9c286gRqDv24AygrnjqqyHPjb1gx8Tasdbwnyw6F+Q4NHfobak8/+HI72g6/VJxxZnaZOBYcFJbtK2MY7pm8Su3VQ5uxn42LYFWmtfNlv46N4KTO28Xh3uVUVGCO5RU/mBfKD+Xqj8Ms/QzNrsVnqJcFW+l9EwiEScas01EtaT4/zvbSUrbPsDmB4B5zpnZ6hG8Fgutojt3QLOY38VyHBJtqlLSZvs4ao2ZgLkJigr27lHISYy8t8w/SRIeAoJE3Bz98rQk6tUqmZDq9jPNilWc2TUKP6KlIOMbuFGTCsqFH+sYpTXqy8FovhiD8qp6/i2mQ=="))))

    val port by lazy {
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") {
                val (code, body) = runCatching { answer(it.requestURI.path, String(it.requestBody.readBytes())) }.getOrDefault(400 to none)
                it.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
                it.responseBody.use { out -> out.write(body) }
            }
            start()
        }.address.port
    }

    /** RSA without iv, else AES; encrypts to Base64 or decrypts from it. */
    private fun crypt(mode: Int, key: Key, data: String, iv: IvParameterSpec? = null): ByteArray {
        val cipher = Cipher.getInstance(if (iv == null) "RSA/ECB/PKCS1Padding" else "AES/CBC/PKCS5Padding").apply { init(mode, key, iv) }
        return if (mode == ENCRYPT_MODE) Base64.getEncoder().encode(cipher.doFinal(data.toByteArray()))
        else cipher.doFinal(Base64.getDecoder().decode(data))
    }

    private fun answer(path: String, body: String): Pair<Int, ByteArray> {
        if (path.startsWith("/update/")) {
            val name = path.removePrefix("/update/")
            if (name.isEmpty()) return 200 to (updateDir?.list()?.joinToString("\n") ?: "").toByteArray()
            val file = File(updateDir ?: return 404 to none, name)
            return if (file.isFile) 200 to file.readBytes() else 404 to none
        }
        val (keyLine, messageLine) = body.split("\r\n")
        val session = crypt(DECRYPT_MODE, rootKey, keyLine)
        val aesKey = SecretKeySpec(session, 0, 32, "AES")
        val iv = IvParameterSpec(session, 32, 16)
        // The client id, the time, then the post's own lines.
        val lines = String(crypt(DECRYPT_MODE, aesKey, messageLine, iv)).split("\r\n")
        val clientId = lines[0]
        return when (path) {
            "/dau/ss" -> {
                val key = publicKey(lines[3]).also { clients[clientId] = it }
                200 to (expiries[clientId]?.let { crypt(ENCRYPT_MODE, key, "$it") } ?: none)
            }
            "/dau/tunnel_fetch" -> if (!clients.containsKey(clientId)) 403 to none else {
                val files = tunnelDir?.listFiles { f -> f.name.endsWith(".conf") }?.sorted().orEmpty()
                200 to crypt(ENCRYPT_MODE, aesKey, files.joinToString("") { "### ${it.name}\n${it.readText().trimEnd()}\n" }, iv)
            }
            "/dau/license" -> 403 to none.also { refusedKeys += lines[3] }
            else -> 404 to none
        }
    }
}
