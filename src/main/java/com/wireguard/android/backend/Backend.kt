package com.wireguard.android.backend

import com.wireguard.config.Config

interface Backend {
    /** Puts the tunnel in the given state, tells it through onStateChange, and returns the state. */
    fun setState(state: Tunnel.State, tunnel: Tunnel, config: Config?): Tunnel.State
}
