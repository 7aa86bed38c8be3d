/*
 * One tunnel as the UI sees it: its name doubles as the list key, and changes to state and config
 * notify data-binding listeners. State changes only through onStateChange, which the backends
 * call, while requests go to TunnelManager.
 */
package com.wireguard.android.model

import androidx.databinding.*
import com.wireguard.android.backend.*
import com.wireguard.android.databinding.*
import com.wireguard.config.*

class ObservableTunnel internal constructor(
    private val manager: TunnelManager,
    override val name: String,
    config: Config?,
    state: Tunnel.State,
) : BaseObservable(), Keyed<String>, Tunnel {
    override val key get() = name

    var state = state
        private set

    var config = config
        internal set(value) {
            field = value
            notifyPropertyChanged(BR.config)
        }

    override fun onStateChange(newState: Tunnel.State) {
        state = newState
        notifyPropertyChanged(BR.state)
    }

    /** Returns the state the tunnel is in afterwards: a refused UP leaves it DOWN. */
    suspend fun setStateAsync(state: Tunnel.State): Tunnel.State =
        if (state == this.state) state else manager.setTunnelState(this, state)

    // A null config means it has not been read yet; the manager then parses and stores it.
    suspend fun getConfigAsync(): Config = config ?: manager.getTunnelConfig(this)

    suspend fun deleteAsync() = manager.delete(this)
}
