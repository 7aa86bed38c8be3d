/*
 * Checks an update directory on the DAU server and installs a chosen APK. Updates come from the
 * directory listing's lines ending in .apk, and their versions from the file names. state
 * publishes progress for the UI, and the install path downloads the consented version into a
 * PackageInstaller session. monitorForUpdates starts three coroutines on the IO scope.
 */
package com.wireguard.android.updater

import android.app.*
import android.content.*
import android.content.pm.PackageInstaller.*
import com.wireguard.android.*
import com.wireguard.android.configStore.*
import com.wireguard.android.util.*
import java.net.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

object Updater {
    // Read when the object is first used, so Application.onCreate must have set the instance by
    // then.
    val CURRENT_VERSION = Application.get().run { Version(packageManager.getPackageInfo(packageName, 0).versionName!!) }
    val updaterScope = CoroutineScope(Dispatchers.IO)
    val state = MutableStateFlow<Progress>(Progress.None)

    sealed interface Progress {
        object None : Progress
        data class Available(val version: String) : Progress
        object Installing : Progress
        class Failure(val error: Exception) : Progress
    }

    class Version(private val version: String) : Comparable<Version> {
        /**
         * Trailing zeros are dropped, so 1.2.0 equals 1.2; a non-numeric part throws
         * NumberFormatException.
         */
        private val parts = version.split('.').map { it.toInt() }.dropLastWhile { it == 0 }
        /**
         * Compares part by part, then by length when one list is a prefix of the other. Example:
         * 1.10 against 1.9 compares 10 with 9 and is greater; 1.2.1 against 1.2 ties on both pairs
         * and wins on size, 3 against 2.
         */
        override fun compareTo(other: Version) = parts.zip(other.parts, Int::compareTo).firstOrNull { it != 0 } ?: parts.size.compareTo(other.parts.size)
        override fun toString() = version
    }

    // app-1.4.2.apk yields 1.4.2; a name without a hyphen is used whole, minus .apk.
    class Update(val fileName: String) { val version = Version(fileName.substringAfterLast('-').removeSuffix(".apk")) }

    // While Installing, only forced updates replace the state, so routine progress cannot
    // overwrite a running install.
    fun emitProgress(progress: Progress, force: Boolean) { if (force || state.value != Progress.Installing) state.value = progress }

    private fun url() = "http://${Constants.dauServer(Application.get())}/update/"

    private fun updates() = URL(url()).readText().lines().filter { it.endsWith(".apk") }.map(::Update)

    suspend fun checkForUpdates() = updates().maxByOrNull { it.version }

    suspend fun downloadAndUpdateWrapErrors() = try {
        val consented = UserKnobs.updaterNewerVersionConsented.first()
        // If no listed file matches the consented version, first throws, and the error ends as a
        // Failure state.
        val file = updates().first { it.version.toString() == consented }.fileName
        emitProgress(Progress.Installing, true)
        with(Application.get().packageManager.packageInstaller) { openSession(createSession(SessionParams(SessionParams.MODE_FULL_INSTALL))) }.use {
            // A length of -1 declares the size unknown.
            it.openWrite(file, 0, -1).use { out -> out.write(URL(url() + file).readBytes()) }
            it.commit(PendingIntent.getBroadcast(Application.get(), 0, Intent(), PendingIntent.FLAG_IMMUTABLE).intentSender)
        }
    } catch (e: Exception) {
        emitProgress(Progress.Failure(e), true)
    }

    fun monitorForUpdates() {
        updaterScope.launch { monitorForUpdatesLoop() }
        updaterScope.launch { UserKnobs.updaterNewerVersionSeen.collect(::monitorForUpdatesAvailable) }
        updaterScope.launch { UserKnobs.updaterNewerVersionConsented.collect(::monitorForUpdatesLaunch) }
    }
}
