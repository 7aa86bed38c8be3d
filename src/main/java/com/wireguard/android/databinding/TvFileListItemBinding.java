/*
 * Declares the binding for one file row in a television list, keeping the row's key string for
 * subclasses to bind.
 */
package com.wireguard.android.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class TvFileListItemBinding extends ViewDataBinding {
    public String mKey;

    public TvFileListItemBinding(final int localFieldCount, final View root, final Object bindingComponent) {
        super(bindingComponent, root, localFieldCount);
    }
}
