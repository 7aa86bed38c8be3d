package com.wireguard.android.databinding;

import android.view.View;
import android.widget.TextView;

import com.wireguard.android.backend.Tunnel;
import com.wireguard.android.fragment.TunnelListFragment;
import com.wireguard.android.model.ObservableTunnel;
import com.wireguard.android.widget.MultiselectableRelativeLayout;
import com.wireguard.android.widget.ToggleSwitch;

/** Each pass binds every view, so one is always pending. The item's name and state rebind the row. */
public final class TunnelListItemBindingImpl extends TunnelListItemBinding {
    public TunnelListItemBindingImpl(final View root) {
        this(root, mapBindings(null, root, 3, null, null));
    }

    private TunnelListItemBindingImpl(final View root, final Object[] views) {
        super(root, (MultiselectableRelativeLayout) views[0], (TextView) views[1], (ToggleSwitch) views[2]);
        setRootTag(root);
    }

    @Override public void invalidateAll() { requestRebind(); }

    @Override public boolean hasPendingBindings() { return true; }

    @Override
    protected void executeBindings() {
        final ObservableTunnel item = mItem;
        final TunnelListFragment fragment = mFragment;
        if (item == null || fragment == null)
            return;
        tunnelName.setText(item.getName());
        tunnelSwitch.setCheckedInternal(item.getState() == Tunnel.State.UP);
        tunnelSwitch.setOnBeforeCheckedChangeListener((v, checked) -> fragment.setTunnelState(item, checked));
        tunnelListItem.setOnClickListener(v -> fragment.showPeers(item));
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        return fieldId == BR._all || fieldId == BR.name || fieldId == BR.state;
    }

    @Override
    public void setFragment(final TunnelListFragment fragment) {
        mFragment = fragment;
        requestRebind();
    }

    @Override
    public boolean setVariable(final int variableId, final Object value) {
        if (variableId == BR.item)
            updateRegistration(0, mItem = (ObservableTunnel) value);
        else if (variableId == BR.key)
            mKey = (String) value;
        else
            return false;
        requestRebind();
        return true;
    }
}
