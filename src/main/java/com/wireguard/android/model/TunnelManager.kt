/*
 * Loads the tunnel list once, off the main thread, into a deferred that every caller awaits, then
 * keeps the list and the files in step on create and delete. A request for UP first passes a
 * license check; every state change then goes to the backend chosen by Application.
 */
package com.wireguard.android.model

import android.content.*
import com.wireguard.android.*
import com.wireguard.android.backend.*
import com.wireguard.android.configStore.*
import com.wireguard.android.databinding.*
import com.wireguard.config.*
import java.io.*
import kotlinx.coroutines.*

/** Keeps the tunnels as .conf files in the files dir; the list changes on the main thread. */
class TunnelManager(private val context: Context) {
    // Completed once in onCreate. getTunnels suspends until then, so callers may run before the
    // directory has been read.
    private val tunnels = CompletableDeferred<ObservableKeyedArrayList<String, ObservableTunnel>>()

    suspend fun getTunnels() = tunnels.await()

    private fun file(name: String) = File(context.filesDir, "$name.conf")

    fun onCreate() {
        Application.getApplicationScope().launch {
            // Sorted, so a.conf comes before b.conf; each tunnel starts DOWN with its config
            // unread.
            val files = withContext(Dispatchers.IO) { context.filesDir.list().orEmpty().filter { it.endsWith(".conf") }.sorted() }
            tunnels.complete(ObservableKeyedArrayList<String, ObservableTunnel>().apply {
                files.forEach { add(ObservableTunnel(this@TunnelManager, it.removeSuffix(".conf"), null, Tunnel.State.DOWN)) }
            })
        }
    }

    suspend fun create(name: String, config: Config): ObservableTunnel {
        // A duplicate name throws IllegalArgumentException before anything is written.
        require(getTunnels().none { it.name == name }) { "Tunnel $name already exists" }
        withContext(Dispatchers.IO) { file(name).writeText(config.text) }
        return ObservableTunnel(this, name, config, Tunnel.State.DOWN).also { getTunnels().add(it) }
    }

    suspend fun delete(tunnel: ObservableTunnel) {
        // Going DOWN first lets the backend book the up-time and release the tunnel before its
        // file is removed.
        setTunnelState(tunnel, Tunnel.State.DOWN)
        withContext(Dispatchers.IO) { file(tunnel.name).delete() }
        getTunnels().remove(tunnel)
    }

    suspend fun getTunnelConfig(tunnel: ObservableTunnel): Config =
        withContext(Dispatchers.IO) { file(tunnel.name).inputStream().use { Config.parse(it) } }
            .also { tunnel.config = it }

    suspend fun setTunnelState(tunnel: ObservableTunnel, state: Tunnel.State): Tunnel.State {
        // An expired license returns the current state without touching the backend; the check
        // runs on the IO dispatcher.
        if (state == Tunnel.State.UP &&
            withContext(Dispatchers.IO) { configManager.getInstance(context).testLicenseExpired(false) }
        ) return tunnel.state
        // Loads the config when it has not been read yet, for DOWN as well as UP.
        return Application.getBackend().setState(state, tunnel, tunnel.getConfigAsync())
    }
}
