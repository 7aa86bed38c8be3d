package com.wireguard.android.updater

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller.SessionParams
import com.wireguard.android.Application
import com.wireguard.android.configStore.Constants
import com.wireguard.android.util.UserKnobs
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Updates are the DAU server's `/update/<name>-<version>.apk` files. */
object Updater {
    val CURRENT_VERSION = Application.get().run { Version(packageManager.getPackageInfo(packageName, 0).versionName!!) }
    val updaterScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val progress = MutableStateFlow<Progress>(Progress.None)
    val state: StateFlow<Progress> = progress

    sealed class Progress {
        object None : Progress()
        data class Available(val version: String) : Progress()
        object Installing : Progress()
        class Failure(val error: Exception) : Progress()
    }

    class Version(version: String) : Comparable<Version> {
        private val parts = version.split('.').map { it.toInt() }
        override fun compareTo(other: Version) = (0 until maxOf(parts.size, other.parts.size))
            .map { parts.getOrElse(it) { 0 }.compareTo(other.parts.getOrElse(it) { 0 }) }.firstOrNull { it != 0 } ?: 0
        override fun toString() = parts.joinToString(".")
    }

    class Update(val fileName: String, val version: Version)

    /** Unless forced, a progress does not replace an install under way. */
    fun emitProgress(progress: Progress, force: Boolean) {
        if (force || state.value != Progress.Installing) this.progress.value = progress
    }

    private fun url() = "http://${Constants.dauServer(Application.get())}/update/"

    private suspend fun updates() = withContext(Dispatchers.IO) {
        URL(url()).readText().lines().mapNotNull { name ->
            Regex("-([\\d.]+)\\.apk$").find(name)?.let { Update(name, Version(it.groupValues[1])) }
        }
    }

    suspend fun checkForUpdates() = updates().maxByOrNull { it.version }

    /** Installs the consented version's package with PackageInstaller. */
    suspend fun downloadAndUpdateWrapErrors() = try {
        val consented = UserKnobs.updaterNewerVersionConsented.first()
        val file = updates().first { it.version.toString() == consented }.fileName
        emitProgress(Progress.Installing, true)
        val context = Application.get()
        val installer = context.packageManager.packageInstaller
        installer.openSession(installer.createSession(SessionParams(SessionParams.MODE_FULL_INSTALL))).use {
            URL(url() + file).openStream().use { input -> it.openWrite(file, 0, -1).use { out -> input.copyTo(out) } }
            it.commit(PendingIntent.getBroadcast(context, 0, Intent("com.daonet.au.UPDATE"), PendingIntent.FLAG_IMMUTABLE).intentSender)
        }
    } catch (e: Exception) {
        emitProgress(Progress.Failure(e), true)
    }

    fun monitorForUpdates() {
        updaterScope.launch { monitorForUpdatesLoop() }
        updaterScope.launch { UserKnobs.updaterNewerVersionSeen.collect { monitorForUpdatesAvailable(it) } }
        updaterScope.launch { UserKnobs.updaterNewerVersionConsented.collect { monitorForUpdatesLaunch(it) } }
    }
}
