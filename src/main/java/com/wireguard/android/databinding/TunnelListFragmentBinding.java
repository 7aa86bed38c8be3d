/*
 * Declares the view binding for the tunnel list screen. It holds the create button, the
 * coordinator container and the recycler list as views, and leaves it to a subclass to apply the
 * tunnel list and the row configuration handler.
 */
package com.wireguard.android.databinding;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public abstract class TunnelListFragmentBinding extends ViewDataBinding {

    public final FloatingActionButton createFab;
    public final CoordinatorLayout mainContainer;
    public ObservableKeyedRecyclerViewAdapter.RowConfigurationHandler mRowConfigurationHandler;
    public ObservableKeyedArrayList mTunnels;
    public final RecyclerView tunnelList;

    public TunnelListFragmentBinding(View view, FloatingActionButton floatingActionButton, CoordinatorLayout coordinatorLayout, RecyclerView recyclerView) {
        // Passes no binding component and reserves one observable field slot for change tracking.
        super((Object) null, view, 1);
        this.createFab = floatingActionButton;
        this.mainContainer = coordinatorLayout;
        this.tunnelList = recyclerView;
    }

    public abstract void setRowConfigurationHandler(ObservableKeyedRecyclerViewAdapter.RowConfigurationHandler rowConfigurationHandler);

    public abstract void setTunnels(ObservableKeyedArrayList observableKeyedArrayList);
}
