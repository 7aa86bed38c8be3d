/*
 * Decides whether the VPN license has lapsed, from an expiry time in epoch seconds kept in private
 * shared preferences and the tunnel up-time total reported by the Go backend. One shared instance
 * comes from getInstance. testLicenseExpired runs its check on the application scope, waits for
 * it, and can bring the current tunnel down once lapsed.
 */
package com.wireguard.android.configStore

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.wireguard.android.Application
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import java.time.Instant
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class configManager private constructor(context: Context) {
    companion object {
        @Volatile
        private var INSTANCE: configManager? = null
        private const val PREFS_NAME = "DaoNetVPNConfig"
        private const val LICENSE_EXPIRY_KEY = "LicenseExpiry"
        private const val MAX_FREE_TUNNEL_TIME: Long = 900

        /**
         * INSTANCE is volatile and is read again inside the lock, so two callers racing here still
         * build only one instance.
         */
        fun getInstance(context: Context): configManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: configManager(context).also { INSTANCE = it }
            }
        }
    }

    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val licenseExpiryKey = LICENSE_EXPIRY_KEY

    /**
     * Blocks the calling thread until the launched check finishes; with a backend other than
     * GoBackend the result stays true.
     */
    fun testLicenseExpired(turndown: Boolean): Boolean = runBlocking {
        val expiryDate = sharedPreferences.getLong(LICENSE_EXPIRY_KEY, 0)
        var licenseExpired = true

        Application.Companion.getApplicationScope().launch {
            when (val backend = Application.Companion.getBackend()) {
                is GoBackend -> {
                    val tunnelUpTime = Instant.now().epochSecond

                    // Still licensed before the expiry date or while the free tunnel time is not used up.
                    licenseExpired = !(tunnelUpTime < expiryDate || backend.updateTotalTunnelUpSeconds() < MAX_FREE_TUNNEL_TIME)

                    // With no stored expiry (read as 0) and 1000 up-seconds, both tests fail, so
                    // the license is expired; setState failures are only logged.
                    if (licenseExpired && turndown) {
                        backend.currentTunnel?.let {
                            try {
                                backend.setState(Tunnel.State.DOWN, it, null)
                            } catch (e: Exception) {
                                Log.e("DaoNetVPN/GoBackend", "Turn down tunnel failed:", e)
                            }
                        }
                    }
                }
            }
        }.join()

        return@runBlocking licenseExpired
    }

}
