/*
 * Declares the binding for a tunnel row on television. It holds the delete, name and transfer
 * labels, the tunnel shown, and the deleting and focused flags, which subclasses apply.
 */
package com.wireguard.android.databinding;

import android.view.View;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textview.MaterialTextView;
import com.wireguard.android.model.ObservableTunnel;

public abstract class TvTunnelListItemBinding extends ViewDataBinding {
    public ObservableBoolean mIsDeleting;
    public ObservableBoolean mIsFocused;
    public ObservableTunnel mItem;
    public final MaterialTextView tunnelDelete;
    public final MaterialTextView tunnelName;
    public final MaterialTextView tunnelTransfer;

    public TvTunnelListItemBinding(final View root, final MaterialTextView tunnelDelete, final MaterialTextView tunnelName, final MaterialTextView tunnelTransfer) {
        // Passes no binding component and reserves three observable field slots.
        super((Object) null, root, 3);
        this.tunnelDelete = tunnelDelete;
        this.tunnelName = tunnelName;
        this.tunnelTransfer = tunnelTransfer;
    }

    public abstract void setIsDeleting(ObservableBoolean observableBoolean);

    public abstract void setIsFocused(ObservableBoolean observableBoolean);
}
