package com.wireguard.android.backend

import com.wireguard.config.Config

/**
 * Stand-in for the kernel-module backend: the root shell, wg-quick and the kernel module are a
 * device this machine lacks, so this backend keeps the tunnel state only.
 */
class WgQuickBackend : Backend {
    override fun setState(state: Tunnel.State, tunnel: Tunnel, config: Config?): Tunnel.State {
        tunnel.onStateChange(state)
        return state
    }
}
