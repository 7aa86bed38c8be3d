package com.wireguard.android.databinding;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.daonet.au.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.wireguard.android.model.ObservableTunnel;

/** Each pass binds every view, so one is always pending. The adapter follows the list's changes. */
public final class TunnelListFragmentBindingImpl extends TunnelListFragmentBinding {
    private final ObservableKeyedRecyclerViewAdapter<String, ObservableTunnel> mAdapter =
            new ObservableKeyedRecyclerViewAdapter<>(R.layout.tunnel_list_item, null, TunnelListItemBindingImpl::new);

    public TunnelListFragmentBindingImpl(final View root) {
        this(root, mapBindings(null, root, 3, null, null));
    }

    private TunnelListFragmentBindingImpl(final View root, final Object[] views) {
        super(root, (FloatingActionButton) views[2], (CoordinatorLayout) views[0], (RecyclerView) views[1]);
        setRootTag(root);
        tunnelList.setAdapter(mAdapter);
    }

    @Override public void invalidateAll() { requestRebind(); }

    @Override public boolean hasPendingBindings() { return true; }

    @SuppressWarnings("unchecked")
    @Override
    protected void executeBindings() {
        mAdapter.setList(mTunnels);
        mAdapter.setRowConfigurationHandler(mRowConfigurationHandler);
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        return false;
    }

    @Override
    public void setRowConfigurationHandler(final ObservableKeyedRecyclerViewAdapter.RowConfigurationHandler handler) {
        mRowConfigurationHandler = handler;
        requestRebind();
    }

    @Override
    public void setTunnels(final ObservableKeyedArrayList tunnels) {
        updateRegistration(0, mTunnels = tunnels);
        requestRebind();
    }

    @Override
    public boolean setVariable(final int variableId, final Object value) {
        if (variableId == BR.rowConfigurationHandler)
            setRowConfigurationHandler((ObservableKeyedRecyclerViewAdapter.RowConfigurationHandler) value);
        else if (variableId == BR.tunnels)
            setTunnels((ObservableKeyedArrayList) value);
        else
            return false;
        return true;
    }
}
