/*
 * Binds one Peer into the peer detail row: setVariable stores the peer and requests a rebind, and
 * executeBindings copies its fields into the text views.
 */
package com.wireguard.android.databinding

import android.view.*
import android.widget.*
import com.wireguard.config.*

/** Shows the peer's five fields; handshake and transfer stay empty: no statistics exist. */
class TunnelDetailPeerBindingImpl private constructor(root: View, v: List<TextView?>) :
    TunnelDetailPeerBinding(root, v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13]) {
    // mapBindings finds 14 tagged views; index 0 is not passed on, and views that are not
    // TextViews become null.
    constructor(root: View) : this(root, mapBindings(null, root, 14, null, null).map { it as? TextView })

    init { setRootTag(root) }

    override fun invalidateAll() = requestRebind()

    // Always true, so executePendingBindings always runs executeBindings.
    override fun hasPendingBindings() = true

    // The peer is not observed, so later changes to it need a new setVariable.
    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false

    override fun executeBindings() {
        val peer = mItem ?: return
        publicKeyText.text = peer.publicKey
        preSharedKeyText.text = peer.preSharedKey
        allowedIpsText.text = peer.allowedIps
        endpointText.text = peer.endpoint
        persistentKeepaliveText.text = peer.persistentKeepalive
    }

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != BR.item) return false
        mItem = value as Peer?
        invalidateAll()
        return true
    }
}
