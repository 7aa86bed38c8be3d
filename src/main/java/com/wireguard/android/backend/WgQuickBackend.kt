/*
 * Passes the requested state to the tunnel and returns it, ignoring config.
 */
package com.wireguard.android.backend

import com.wireguard.config.*

/** Stand-in for the kernel-module backend (root shell and kernel module absent): keeps the state only. */
class WgQuickBackend : Backend {
    override fun setState(state: Tunnel.State, tunnel: Tunnel, config: Config?): Tunnel.State {
        tunnel.onStateChange(state)
        return state
    }
}
