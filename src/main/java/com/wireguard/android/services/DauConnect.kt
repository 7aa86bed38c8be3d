/*
 * Runs as a scheduled background job that prepares the device's identity and keys, registers with
 * the DAU server, refreshes license state and fetches tunnel configurations. onStartJob hands all
 * of this to a plain thread and returns at once. The thread works through three stages in order,
 * each guarded by a boolean in the shared preferences from configManager. A stage whose flag is
 * already set is skipped, so a later run only repeats the stages that have not yet succeeded. The
 * thread calls jobFinished once all stages have run.
 */
package com.wireguard.android.services

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import com.wireguard.android.configStore.Constants
import com.wireguard.android.configStore.configManager
import com.wireguard.android.util.DauMessages
import com.wireguard.android.util.DauSecureRequest
import com.wireguard.android.util.KeyMan
import com.wireguard.android.util.UserKnobs
import com.wireguard.android.util.TunnelImporter
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DauConnect : JobService() {
    /**
     * Used only to run tunnel imports on the main dispatcher. The Job() element lets those
     * coroutines run independently of the worker thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default + Job())

    @OptIn(ExperimentalStdlibApi::class)
    override fun onStartJob(params: JobParameters?): Boolean {
        val config = configManager.getInstance(this)
        val doRequestTask = Thread {
            Log.i("DaoNetVPN/DauConnect", "Job started")
            val sp = config.sharedPreferences
            // Initialization runs once. isInitialized is written only at the end of this block, so
            // if the process dies partway through, the whole block runs again on the next job.
            if (!sp.getBoolean("isInitialized", false)) {
                Log.i("DaoNetVPN/DauConnect", "Initializing DaoNetVPN")
                val androidId: String = Settings.Secure.getString(
                    this.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
                // Each hash is taken as unsigned and written in hex, then the two are joined. For
                // example, a hashCode of -1 becomes "ffffffff". padStart(2) pads a hash shorter
                // than two characters with a leading space, so a hash of 10 becomes " a".
                val clientId = (androidId.hashCode().toUInt().toString(16).padStart(2)  // Convert hashcode because sometimes it returns negative values
                        + (Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE).hashCode().toUInt().toString(16).padStart(2))
                val random = SecureRandom()
                val sessionBytes = ByteArray(16)
                random.nextBytes(sessionBytes)
                // The 16 random bytes become a 32-character hex string.
                val sessionClientId = sessionBytes.toHexString()
                config.sharedPreferences.edit().putString("sessionClientId", sessionClientId).apply()
                config.sharedPreferences.edit().putString("clientId", clientId).apply()
                // Ensure RSA key exists
                val keyEntry = try {
                    // Any failure to read the entry is treated the same as the alias being absent.
                    // In either case a new key pair is generated under the same alias.
                    KeyMan.keyStore.getEntry("DaoNetAuRSA", null) as? KeyStore.PrivateKeyEntry
                } catch (e: Exception) {
                    null
                }
                if (keyEntry == null) {
                    // The RSA key pair is generated inside AndroidKeyStore for encryption and
                    // decryption with ECB and PKCS#1 padding. It is the key that KeyMan.rsaDecrypt
                    // is later applied with.
                    val keyPairGenerator: KeyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
                    val keyGenParameterSpecBuilder: KeyGenParameterSpec.Builder = KeyGenParameterSpec.Builder(
                        "DaoNetAuRSA",
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                    )
                        .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    val keyGenParameterSpec: KeyGenParameterSpec = keyGenParameterSpecBuilder.build()
                    keyPairGenerator.initialize(keyGenParameterSpec)
                    keyPairGenerator.generateKeyPair()
                }
                // A fresh P-256 key pair is made on every initialization. If that fails, the error
                // is only printed and initialization is still marked complete.
                try {
                    val keyPairGenerator: KeyPairGenerator = KeyPairGenerator.getInstance("EC")
                    val ecSpec: ECGenParameterSpec = ECGenParameterSpec("secp256r1")
                    keyPairGenerator.initialize(ecSpec)
                    val eccKeyPair = keyPairGenerator.generateKeyPair()
                    UserKnobs.saveECCKeyPair(this, eccKeyPair)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                config.sharedPreferences.edit().putBoolean("isInitialized", true).apply()
            }
            if (!sp.getBoolean("isRegistered", false)) {
                Log.i("DaoNetVPN/DauConnect", "Registering to DAU")
                val copy = configManager.getInstance(this)
                val sp = copy.sharedPreferences
                try {
                    val registerRequest: String? = DauMessages.buildRegisterRequest(this)
                    if (registerRequest != null) {
                        val url = "http://${Constants.dauServer(this)}/dau/ss"
                        Log.i("DaoNetVPN/DauConnect", "secure session url: $url")
                        val (responseCode, result) = DauSecureRequest.sendHttpPostRequest(url, registerRequest)
                        // Only a 200 response sets isRegistered. Any other code, a null request or
                        // an exception leaves the flag unset, so the next job tries again.
                        if (responseCode == 200) {
                            sp.edit().putBoolean("isRegistered", true).apply()
                            Log.i("DaoNetVPN/DauConnect", "Dau register succeeded: $result")
                            // An empty body stands for expiry 0. A non-empty body is decrypted
                            // with the RSA key and must parse as a Long. Otherwise toLong throws
                            // into the catch below, after isRegistered has already been saved.
                            val expiry: String = if (result.isNotEmpty()) {
                                String(KeyMan.rsaDecrypt(result))
                            } else {
                                "0"
                            }
                            val expiryTime = expiry.toLong()
                            // The stored expiry is only ever raised. For example, if the stored
                            // value is 1000 and the server returns 500, the store stays at 1000;
                            // if the server returns 2000, the store becomes 2000.
                            if (expiryTime > sp.getLong(copy.licenseExpiryKey, 0)) {
                                Log.i("DaoNetVPN/DauConnect", "Previous expiry $expiryTime recovered")
                                copy.sharedPreferences.edit()
                                    .putLong(copy.licenseExpiryKey, expiryTime)
                                    .apply()
                            }
                        } else {
                            Log.e("DaoNetVPN/DauConnect", "Dau register server fail: $responseCode")
                        }
                    } else {
                        Log.e("DaoNetVPN/DauConnect", "Build registerRequest failed.")
                    }
                } catch (e: Exception) {
                    Log.e("DaoNetVPN/DauConnect", "Dau register failed on error")
                    e.printStackTrace()
                }
                Log.i("DaoNetVPN/DauConnect", "Register done")
            }
            // Force Update / Setup license info
            applicationContext.sendBroadcast(Intent("LICENSE_STATE_UPDATE"))
            // Tunnel request
            if (!sp.getBoolean("isTunnelRequested", false)) {
                // The second lambda receives the fetched content. isTunnelRequested is set only
                // when that content is non-null, so a null result causes the fetch to repeat on a
                // later job.
                val dsrTunnelFetch = DauSecureRequest(
                    this,
                    {},
                    { context: Context, value: String? ->
                        if (value != null) {
                            val files = DauMessages.saveTunnelConfFiles(context, value)
                            config.sharedPreferences.edit().putBoolean("isTunnelRequested", true).apply()
                            // Update outer Data
                            coroutineScope.launch(Dispatchers.Main) {
                                // Each saved file is imported on the main dispatcher, and the
                                // callback logs every tunnel that is created.
                                for (file in files) {
                                    TunnelImporter.importTunnel(
                                        contentResolver,
                                        file
                                    ) {
                                        Log.i(
                                            "DaoNetVPN/DauConnect",
                                            "Tunnel created from $file"
                                        )
                                    }
                                }
                            }
                        } else {
                            Log.e(
                                "DaoNetVPN/DauConnect",
                                "DsrTunnelFetch failed. No Content fetched."
                            )
                        }
                    })
                dsrTunnelFetch.sendMsg()
                Log.i("DaoNetVPN/DauConnect", "Tunnel request done")
            }
            Log.i("DaoNetVPN/DauConnect", "Job ended")
            // Passing false asks the scheduler not to reschedule this run.
            this.jobFinished(params, false)
        }
        doRequestTask.start()

        return true
    }

    /**
     * Returning true asks the scheduler to reschedule the job if the system stops it early.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        return true
    }
}
