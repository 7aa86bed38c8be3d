/*
 * Binds one ObservableTunnel into a list row: its name, its switch state, and callbacks into the
 * hosting TunnelListFragment for toggling the tunnel and for showing its peers.
 */
package com.wireguard.android.databinding

import android.view.*
import android.widget.*
import com.wireguard.android.backend.*
import com.wireguard.android.fragment.*
import com.wireguard.android.model.*
import com.wireguard.android.widget.*

class TunnelListItemBindingImpl private constructor(root: View, v: Array<out Any?>) :
    TunnelListItemBinding(root, v[0] as MultiselectableRelativeLayout, v[1] as TextView, v[2] as ToggleSwitch) {
    constructor(root: View) : this(root, mapBindings(null, root, 3, null, null))

    init { setRootTag(root) }

    override fun invalidateAll() = requestRebind()

    override fun hasPendingBindings() = true

    // Returning true rebinds the row on every property the tunnel notifies, such as state and
    // config.
    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = true

    override fun executeBindings() {
        val item = mItem ?: return
        tunnelName.text = item.name
        // Sets the switch from the tunnel's state. A user toggle instead goes through
        // onBeforeCheckedChangeListener to the fragment, which asks the manager.
        tunnelSwitch.setCheckedInternal(item.state == Tunnel.State.UP)
        tunnelSwitch.onBeforeCheckedChangeListener = { mFragment.setTunnelState(item, it) }
        tunnelListItem.setOnClickListener { mFragment.showPeers(item) }
    }

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        when (variableId) {
            // Registering at slot 0 makes the tunnel's notifications reach onFieldChange; a new
            // item replaces the old registration.
            BR.item -> updateRegistration(0, (value as ObservableTunnel?).also { mItem = it })
            BR.key -> mKey = value as String?
            else -> return false
        }
        invalidateAll()
        return true
    }

    override fun setFragment(fragment: TunnelListFragment?) {
        mFragment = fragment
        invalidateAll()
    }
}
