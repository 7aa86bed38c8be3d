package com.wireguard.android.backend

/** A tunnel as a backend sees it: a name, and a callback for the state the backend puts it in. */
interface Tunnel {
    val name: String

    fun onStateChange(newState: State)

    enum class State { DOWN, UP }
}
