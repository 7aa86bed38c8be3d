package com.wireguard.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.daonet.au.R
import com.wireguard.android.Application
import com.wireguard.android.backend.Tunnel
import com.wireguard.android.databinding.BR
import com.wireguard.android.databinding.ObservableKeyedRecyclerViewAdapter.RowConfigurationHandler
import com.wireguard.android.databinding.TunnelDetailPeerBindingImpl
import com.wireguard.android.databinding.TunnelListFragmentBindingImpl
import com.wireguard.android.databinding.TunnelListItemBinding
import com.wireguard.android.model.ObservableTunnel
import com.wireguard.android.util.TunnelImporter
import kotlinx.coroutines.launch
import unnamed.LicenseInputDialogFragment

class TunnelListFragment : Fragment() {
    private val importFile = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) lifecycleScope.launch {
            TunnelImporter.importTunnel(requireContext().contentResolver, uri) {
                Toast.makeText(requireContext(), it, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        TunnelListFragmentBindingImpl(inflater.inflate(R.layout.tunnel_list_fragment, container, false)).run {
            createFab.setOnClickListener { importFile.launch("*/*") }
            setRowConfigurationHandler(object : RowConfigurationHandler<TunnelListItemBinding, ObservableTunnel> {
                override fun onConfigureRow(binding: TunnelListItemBinding, item: ObservableTunnel, position: Int) =
                    binding.setFragment(this@TunnelListFragment)
            })
            lifecycleScope.launch { setTunnels(Application.getTunnelManager().getTunnels()) }
            root
        }

    /** A row's switch asks for this; a refused UP (licence expired) opens the licence dialog. */
    fun setTunnelState(tunnel: ObservableTunnel, checked: Boolean) {
        lifecycleScope.launch {
            if (tunnel.setStateAsync(if (checked) Tunnel.State.UP else Tunnel.State.DOWN) != Tunnel.State.UP && checked)
                LicenseInputDialogFragment().show(parentFragmentManager, null)
        }
    }

    fun showPeers(tunnel: ObservableTunnel) {
        lifecycleScope.launch {
            val peers = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
            for (peer in tunnel.getConfigAsync().peers)
                peers.addView(TunnelDetailPeerBindingImpl(layoutInflater.inflate(R.layout.tunnel_detail_peer, peers, false))
                    .apply { setVariable(BR.item, peer); executePendingBindings() }.root)
            AlertDialog.Builder(requireContext()).setTitle(tunnel.name).setView(peers).show()
        }
    }
}
