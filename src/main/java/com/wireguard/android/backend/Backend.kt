package com.wireguard.android.backend

import com.wireguard.config.*

interface Backend {
    fun setState(state: Tunnel.State, tunnel: Tunnel, config: Config?): Tunnel.State
}
