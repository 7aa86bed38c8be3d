package com.wireguard.android.databinding

import android.view.*
import androidx.coordinatorlayout.widget.*
import androidx.databinding.*
import androidx.recyclerview.widget.*
import com.daonet.au.R
import com.google.android.material.floatingactionbutton.*
import com.wireguard.android.databinding.ObservableKeyedRecyclerViewAdapter.*
import com.wireguard.android.model.*

@Suppress("UNCHECKED_CAST")
class TunnelListFragmentBindingImpl private constructor(root: View, v: Array<out Any?>) :
    TunnelListFragmentBinding(root, v[2] as FloatingActionButton, v[0] as CoordinatorLayout, v[1] as RecyclerView) {
    private val adapter =
        ObservableKeyedRecyclerViewAdapter<String, ObservableTunnel>(R.layout.tunnel_list_item, null, ::TunnelListItemBindingImpl)

    constructor(root: View) : this(root, mapBindings(null, root, 3, null, null))

    init {
        setRootTag(root)
        tunnelList.adapter = adapter
    }

    override fun invalidateAll() = requestRebind()

    override fun hasPendingBindings() = true

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false

    override fun executeBindings() {
        adapter.list = mTunnels as ObservableKeyedArrayList<String, ObservableTunnel>?
        adapter.rowConfigurationHandler = mRowConfigurationHandler as RowConfigurationHandler<ViewDataBinding, ObservableTunnel>?
    }

    override fun setVariable(variableId: Int, value: Any?) = false

    override fun setRowConfigurationHandler(handler: RowConfigurationHandler<*, *>?) {
        mRowConfigurationHandler = handler
        invalidateAll()
    }

    override fun setTunnels(tunnels: ObservableKeyedArrayList<*, *>?) {
        updateRegistration(0, tunnels.also { mTunnels = it })
        invalidateAll()
    }
}
