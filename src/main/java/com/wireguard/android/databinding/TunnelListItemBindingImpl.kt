package com.wireguard.android.databinding

import android.view.View
import android.widget.TextView
import com.wireguard.android.backend.Tunnel
import com.wireguard.android.fragment.TunnelListFragment
import com.wireguard.android.model.ObservableTunnel
import com.wireguard.android.widget.MultiselectableRelativeLayout
import com.wireguard.android.widget.ToggleSwitch

/** Each pass binds every view, so one is always pending; the tunnel's changes rebind the row. */
class TunnelListItemBindingImpl private constructor(root: View, v: Array<out Any?>) :
    TunnelListItemBinding(root, v[0] as MultiselectableRelativeLayout, v[1] as TextView, v[2] as ToggleSwitch) {
    constructor(root: View) : this(root, mapBindings(null, root, 3, null, null))

    init { setRootTag(root) }

    override fun invalidateAll() = requestRebind()

    override fun hasPendingBindings() = true

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = true

    override fun executeBindings() {
        val item = mItem ?: return
        tunnelName.text = item.name
        tunnelSwitch.setCheckedInternal(item.state == Tunnel.State.UP)
        tunnelSwitch.onBeforeCheckedChangeListener = { mFragment.setTunnelState(item, it) }
        tunnelListItem.setOnClickListener { mFragment.showPeers(item) }
    }

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        when (variableId) {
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
