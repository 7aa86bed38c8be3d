/*
 * Binding for the tunnel list screen that owns its RecyclerView adapter. setTunnels and
 * setRowConfigurationHandler forward straight to the adapter, which leaves nothing for
 * executeBindings to do. The view array holds the coordinator layout at 0, the list at 1 and the
 * button at 2.
 */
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
        tunnelList.layoutManager = LinearLayoutManager(root.context)
        tunnelList.adapter = adapter
    }

    override fun invalidateAll() = requestRebind()

    override fun hasPendingBindings() = false

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false

    override fun executeBindings() {}

    override fun setVariable(variableId: Int, value: Any?) = false

    override fun setRowConfigurationHandler(handler: RowConfigurationHandler<*, *>?) {
        // The cast is unchecked: a handler for another binding or item type passes here and fails
        // only when a row is bound.
        adapter.rowConfigurationHandler = handler.also { mRowConfigurationHandler = it } as RowConfigurationHandler<ViewDataBinding, ObservableTunnel>?
    }

    override fun setTunnels(tunnels: ObservableKeyedArrayList<*, *>?) {
        // The same holds for the list, whose elements must be ObservableTunnel keyed by String.
        adapter.list = tunnels.also { mTunnels = it } as ObservableKeyedArrayList<String, ObservableTunnel>?
    }
}
