package com.wireguard.android.backend

interface Tunnel {
    val name: String

    fun onStateChange(newState: State)

    enum class State { DOWN, UP }
}
