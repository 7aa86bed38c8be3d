// Stand-in for the DAU server, on loopback: registration, tunnel fetch, update files; it refuses every licence.
package stubs

import android.util.Base64
import com.sun.net.httpserver.*
import com.wireguard.android.util.*
import java.io.*
import java.math.*
import java.net.*
import java.security.*
import java.security.interfaces.*
import java.security.spec.*
import javax.crypto.*
import javax.crypto.spec.*

object DauServer {
    var tunnelDir = File("stubs/tunnels")
    var updateDir: File? = null
    /** Registered clients' RSA keys, and the licence expiries held for them. */
    val clients = mutableMapOf<String, String>()
    val expiries = mutableMapOf<String, Long>()
    val refusedKeys = mutableListOf<String>()
    private val rsa = KeyFactory.getInstance("RSA")
    private fun publicKey(text: String) = rsa.generatePublic(X509EncodedKeySpec(Base64.decode(text, 0)))
    /** The root private key: the modulus of the app's public key with this private exponent. */
    private val rootKey = rsa.generatePrivate(RSAPrivateKeySpec((publicKey(DauCrypto.ROOT_RSA_KEY) as RSAPublicKey).modulus,
        BigInteger(1, Base64.decode("Dw8zBcPutpaY7yJpOtBb6vPyl7UoJTSlFAcCumay+PUyDfYTMMgYbtqtjBo23/uac3a+0sH9Zu/d67zIdxEE1hisvne7ZOyWWhMxv1HY2mOoPo9rD47tUYFPyGIMfzgpVuBo/ZNYagzuShfic3LPiUbVc14kg29RuIf7dcL8K6k=", 0))))

    val port by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") {
                val (code, body) = answer(it.requestURI.path, String(it.requestBody.readBytes()))
                it.sendResponseHeaders(code, 0)
                it.responseBody.use { out -> out.write(body) }
            }
            start()
        }.address.port
    }

    private fun crypt(mode: Int, key: Key, data: String, iv: IvParameterSpec? = null): ByteArray {
        val cipher = Cipher.getInstance(if (iv == null) "RSA/ECB/PKCS1Padding" else "AES/CBC/PKCS5Padding").apply { init(mode, key, iv) }
        return if (mode == Cipher.ENCRYPT_MODE) Base64.encode(cipher.doFinal(data.toByteArray()), Base64.NO_WRAP)
        else cipher.doFinal(Base64.decode(data, 0))
    }

    private fun answer(path: String, body: String): Pair<Int, ByteArray> {
        val update = updateDir?.resolve(path.removePrefix("/update/"))
        if (path == "/update/") return 200 to updateDir?.list().orEmpty().joinToString("\n").toByteArray()
        if (path.startsWith("/update/")) return if (update?.isFile == true) 200 to update.readBytes() else 404 to ByteArray(0)
        val (keyLine, messageLine) = body.split("\r\n")
        val session = crypt(Cipher.DECRYPT_MODE, rootKey, keyLine)
        val aesKey = SecretKeySpec(session, 0, 32, "AES")
        val iv = IvParameterSpec(session, 32, 16)
        val (clientId, _, _, line) = String(crypt(Cipher.DECRYPT_MODE, aesKey, messageLine, iv)).split("\r\n")
        val files = tunnelDir.listFiles { f -> f.name.endsWith(".conf") }.orEmpty().sorted()
        if (path == "/dau/ss") clients[clientId] = line
        return when {
            path == "/dau/ss" -> 200 to (expiries[clientId]?.let { crypt(Cipher.ENCRYPT_MODE, publicKey(line), "$it") } ?: ByteArray(0))
            path == "/dau/tunnel_fetch" && clientId in clients ->
                200 to crypt(Cipher.ENCRYPT_MODE, aesKey, files.joinToString("") { "### ${it.name}\n${it.readText()}\n" }, iv)
            else -> 403 to ByteArray(0).also { if (path == "/dau/license") refusedKeys += line }
        }
    }
}
