package com.wireguard.android.databinding;

import android.view.View;
import android.widget.TextView;

import com.wireguard.config.Peer;

/** Each pass binds every view, so one is always pending. Handshake and transfer stay empty: no statistics exist. */
public final class TunnelDetailPeerBindingImpl extends TunnelDetailPeerBinding {
    public TunnelDetailPeerBindingImpl(final View root) {
        this(root, mapBindings(null, root, 14, null, null));
    }

    private TunnelDetailPeerBindingImpl(final View root, final Object[] v) {
        super(root, (TextView) v[1], (TextView) v[2], (TextView) v[3], (TextView) v[4], (TextView) v[5], (TextView) v[6],
                (TextView) v[7], (TextView) v[8], (TextView) v[9], (TextView) v[10], (TextView) v[11], (TextView) v[12],
                (TextView) v[13]);
        setRootTag(root);
    }

    @Override public void invalidateAll() { requestRebind(); }

    @Override public boolean hasPendingBindings() { return true; }

    @Override
    protected void executeBindings() {
        if (mItem == null)
            return;
        publicKeyText.setText(mItem.getPublicKey());
        preSharedKeyText.setText(mItem.getPreSharedKey());
        allowedIpsText.setText(mItem.getAllowedIps());
        endpointText.setText(mItem.getEndpoint());
        persistentKeepaliveText.setText(mItem.getPersistentKeepalive());
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(final int variableId, final Object value) {
        if (variableId != BR.item)
            return false;
        mItem = (Peer) value;
        requestRebind();
        return true;
    }
}
