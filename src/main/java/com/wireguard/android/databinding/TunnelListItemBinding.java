/*
 * Declares the binding for one row of the tunnel list. It holds the row layout, name label and
 * toggle switch as views, plus the fragment, tunnel and key the row shows, and leaves applying the
 * fragment to a subclass.
 */
package com.wireguard.android.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.wireguard.android.fragment.TunnelListFragment;
import com.wireguard.android.model.ObservableTunnel;
import com.wireguard.android.widget.MultiselectableRelativeLayout;
import com.wireguard.android.widget.ToggleSwitch;

public abstract class TunnelListItemBinding extends ViewDataBinding {
    public TunnelListFragment mFragment;
    public ObservableTunnel mItem;
    public String mKey;
    public final MultiselectableRelativeLayout tunnelListItem;
    public final TextView tunnelName;
    public final ToggleSwitch tunnelSwitch;

    public TunnelListItemBinding(final View root, final MultiselectableRelativeLayout tunnelListItem, final TextView tunnelName, final ToggleSwitch tunnelSwitch) {
        // Passes no binding component and reserves two observable field slots.
        super((Object) null, root, 2);
        this.tunnelListItem = tunnelListItem;
        this.tunnelName = tunnelName;
        this.tunnelSwitch = tunnelSwitch;
    }

    public abstract void setFragment(TunnelListFragment fragment);
}
