/*
 * TV tunnel row binding that observes three values at registration slots 0, 1 and 2: the tunnel,
 * the shared delete flag and the row's own focus flag. A change to any of them rebinds the row,
 * which updates the name, the delete marker's visibility and the selection.
 */
package com.wireguard.android.databinding

import android.view.*
import androidx.databinding.*
import com.google.android.material.textview.*
import com.wireguard.android.model.*

class TvTunnelListItemBindingImpl(root: View, v: Array<Any?>) :
    TvTunnelListItemBinding(root, v[1] as MaterialTextView, v[2] as MaterialTextView, v[3] as MaterialTextView) {
    constructor(root: View) : this(root, mapBindings(null, root, 4, null, null))

    init { setRootTag(root) }

    override fun invalidateAll() = requestRebind()
    override fun hasPendingBindings() = true
    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = true

    override fun executeBindings() {
        tunnelName.text = mItem?.name
        // GONE rather than INVISIBLE, so the marker takes no space outside delete mode.
        tunnelDelete.visibility = if (mIsDeleting?.get() == true) View.VISIBLE else View.GONE
        root.isSelected = mIsFocused?.get() == true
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

    // Both setters route through setVariable, so the value is registered for observation and not
    // just stored.
    override fun setIsDeleting(isDeleting: ObservableBoolean?) { setVariable(BR.isDeleting, isDeleting) }

    override fun setIsFocused(isFocused: ObservableBoolean?) { setVariable(BR.isFocused, isFocused) }
}
