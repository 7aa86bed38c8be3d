/*
 * Writes a file row's key string into its text view, using a set of dirty-flag bits to decide what
 * to redraw. setVariable stores a new key and marks its bit, invalidateAll marks everything, and
 * executeBindings reads and clears the flags under the lock before setting the text.
 */
package com.wireguard.android.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.daonet.au.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

public final class TvFileListItemBindingImpl extends TvFileListItemBinding {
    /**
     * Bit 0x2 marks a changed key and bit 0x4 marks a full invalidation.
     */
    public long mDirtyFlags;
    public final MaterialTextView mboundView1;

    public TvFileListItemBindingImpl(final View root) {
        super(0, root, null);
        this.mDirtyFlags = -1L;
        // Index 0 is the root card and index 1 is the text view.
        final Object[] mapBindings = ViewDataBinding.mapBindings(null, root, 2, null, null);
        ((MaterialCardView)mapBindings[0]).setTag(null);
        this.mboundView1 = (MaterialTextView)mapBindings[1];
        this.mboundView1.setTag(null);
        // Stores this binding on the root view so it can be found from that view.
        root.setTag(R.id.dataBinding, this);
        synchronized (this) {
            this.mDirtyFlags = 4L;
        }
        this.requestRebind();
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 4L;
        }
        this.requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0L;
        }
    }

    @Override
    public final void executeBindings() {
        final long dirtyFlags;
        synchronized (this) {
            // Reading and clearing the flags under one lock means a key set after this point marks
            // the flags again and gets its own rebind.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        final String key = super.mKey;
        // The mask 0x6 covers both bits. After construction the flags are 4, and 4 & 6 = 4, so the
        // text is set even before any key is given.
        if ((dirtyFlags & 0x6L) != 0x0L) {
            TextViewBindingAdapter.setText(this.mboundView1, key);
        }
    }

    @Override
    public final boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        return false;
    }

    @Override
    public final boolean setVariable(final int variableId, final Object value) {
        if (BR.file == variableId) {
            // The file variable is accepted but not bound to any view.
            return true;
        }
        if (BR.key != variableId) {
            return false;
        }
        super.mKey = (String)value;
        synchronized (this) {
            this.mDirtyFlags |= 0x2L;
        }
        this.notifyPropertyChanged(BR.key);
        this.requestRebind();
        return true;
    }
}
