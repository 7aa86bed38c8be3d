package com.wireguard.android.databinding

import android.view.View
import androidx.databinding.ObservableBoolean
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView
import com.wireguard.android.backend.Tunnel
import com.wireguard.android.model.ObservableTunnel
import io.grpc.Status

/** Shows the name, the delete marker while deleting, focus as selected and an up tunnel as checked. */
class TvTunnelListItemBindingImpl private constructor(root: View, v: Array<out Any?>) :
    TvTunnelListItemBinding(root, v[1] as MaterialTextView, v[2] as MaterialTextView, v[3] as MaterialTextView) {
    private var dirty = true

    constructor(root: View) : this(root, mapBindings(null, root, 4, null, null))

    override fun invalidateAll() {
        dirty = true
        requestRebind()
    }

    override fun hasPendingBindings() = dirty

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = true.also { dirty = true }

    override fun executeBindings() {
        dirty = false
        Status.setText(tunnelName, mItem?.name)
        tunnelDelete.visibility = if (mIsDeleting?.get() == true) View.VISIBLE else View.GONE
        root.isSelected = mIsFocused?.get() == true
        (root as MaterialCardView).isChecked = mItem?.state == Tunnel.State.UP
    }

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        when (variableId) {
            BR.item -> updateRegistration(0, (value as ObservableTunnel?).also { mItem = it })
            BR.isDeleting -> updateRegistration(1, (value as ObservableBoolean?).also { mIsDeleting = it })
            BR.isFocused -> updateRegistration(2, (value as ObservableBoolean?).also { mIsFocused = it })
            else -> return false
        }
        invalidateAll()
        return true
    }

    override fun setIsDeleting(isDeleting: ObservableBoolean?) { setVariable(BR.isDeleting, isDeleting) }

    override fun setIsFocused(isFocused: ObservableBoolean?) { setVariable(BR.isFocused, isFocused) }
}
