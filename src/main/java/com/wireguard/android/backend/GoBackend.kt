/*
 * Tracks which single tunnel is up and adds its elapsed time to a total of up-seconds kept in
 * private shared preferences.
 */
package com.wireguard.android.backend

import android.content.*
import com.wireguard.config.*
import java.time.*

/**
 * Stand-in for the userspace backend: the data plane (TUN device, the engine's native library) is a
 * device this machine lacks, so it keeps the state and up-time only. One tunnel is up at a time.
 */
class GoBackend(context: Context) : Backend {
    private val prefs = context.getSharedPreferences("GoBackend", Context.MODE_PRIVATE)
    var currentTunnel: Tunnel? = null
        private set
    // Epoch second up to which up-time has already been added to the stored total.
    private var countedUntil = 0L

    // Adds now minus countedUntil only while a tunnel is up, then moves countedUntil to now, so
    // time spent down is never counted. Example: total 500, countedUntil 1000 and now 1060 give
    // 560.
    @Synchronized
    fun updateTotalTunnelUpSeconds(): Long {
        val now = Instant.now().epochSecond
        var total = prefs.getLong("TotalTunnelUpSeconds", 0)
        if (currentTunnel != null) {
            total += now - countedUntil
            prefs.edit().putLong("TotalTunnelUpSeconds", total).apply()
        }
        countedUntil = now
        return total
    }

    @Synchronized
    override fun setState(state: Tunnel.State, tunnel: Tunnel, config: Config?): Tunnel.State {
        if (state == Tunnel.State.UP && currentTunnel != tunnel) {
            // Bringing the old tunnel down first books its time and clears currentTunnel. The next
            // call then only resets countedUntil, so the new tunnel's time starts now.
            currentTunnel?.let { setState(Tunnel.State.DOWN, it, null) }
            updateTotalTunnelUpSeconds()
            currentTunnel = tunnel
        } else if (state == Tunnel.State.DOWN && currentTunnel == tunnel) {
            updateTotalTunnelUpSeconds()
            currentTunnel = null
        }
        tunnel.onStateChange(state)
        return state
    }
}
