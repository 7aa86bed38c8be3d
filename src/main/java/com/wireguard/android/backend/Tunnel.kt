/*
 * The contract between tunnels and backends: a backend reports each change through onStateChange
 * and returns the state reached.
 */
package com.wireguard.android.backend

import com.wireguard.config.*

interface Tunnel {
    val name: String

    fun onStateChange(newState: State)

    enum class State { DOWN, UP }
}

interface Backend {
    fun setState(state: Tunnel.State, tunnel: Tunnel, config: Config?): Tunnel.State
}
