/*
 * Stores user settings in one private SharedPreferences file: the kernel-module flag, the
 * updater's seen and consented versions, and a key pair as Base64 of its encoded forms. The
 * version settings are read as flows that first give the stored value and then each later change
 * of that key. Every write except the kernel-module flag goes through apply, so it reaches disk
 * later.
 */
package com.wireguard.android.util

import android.content.*
import android.util.*
import com.wireguard.android.*
import java.security.*
import kotlinx.coroutines.channels.*
import kotlinx.coroutines.flow.*

object UserKnobs {
    private const val ENABLE_KERNEL_MODULE = "enable_kernel_module"
    private const val UPDATER_NEWER_VERSION_SEEN = "updater_newer_version_seen"
    private const val UPDATER_NEWER_VERSION_CONSENTED = "updater_newer_version_consented"
    private const val ECC_PUBLIC_KEY = "ecc_public_key"
    private const val ECC_PRIVATE_KEY = "ecc_private_key"

    private fun prefs(context: Context = Application.get()) =
        context.getSharedPreferences("UserKnobs", Context.MODE_PRIVATE)

    val enableKernelModule get() = prefs().getBoolean(ENABLE_KERNEL_MODULE, false)

    /** Written at once: the kernel-module switch restarts the process right after. */
    fun setEnableKernelModule(enable: Boolean) = prefs().edit().putBoolean(ENABLE_KERNEL_MODULE, enable).commit()

    // Each read of this property builds a new flow, so every collector gets its own listener.
    val updaterNewerVersionSeen get() = stringFlow(UPDATER_NEWER_VERSION_SEEN)

    fun setUpdaterNewerVersionSeen(version: String?) = prefs().edit().putString(UPDATER_NEWER_VERSION_SEEN, version).apply()

    val updaterNewerVersionConsented get() = stringFlow(UPDATER_NEWER_VERSION_CONSENTED)

    fun setUpdaterNewerVersionConsented(version: String?) = prefs().edit().putString(UPDATER_NEWER_VERSION_CONSENTED, version).apply()

    // NO_WRAP keeps each Base64 value free of line breaks.
    fun saveECCKeyPair(context: Context, keyPair: KeyPair) = prefs(context).edit()
        .putString(ECC_PUBLIC_KEY, Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP))
        .putString(ECC_PRIVATE_KEY, Base64.encodeToString(keyPair.private.encoded, Base64.NO_WRAP))
        .apply()

    fun eccPublicKey(context: Context): String? = prefs(context).getString(ECC_PUBLIC_KEY, null)

    private fun stringFlow(key: String): Flow<String?> = callbackFlow {
        val prefs = prefs()
        // Changes to other keys are ignored; trySend does not suspend inside the callback, and it
        // drops the value if the buffer is full or the flow has closed.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, k -> if (k == key) trySend(p.getString(key, null)) }
        send(prefs.getString(key, null))
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Keeps the flow open until its collector cancels, then removes the listener.
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
}
