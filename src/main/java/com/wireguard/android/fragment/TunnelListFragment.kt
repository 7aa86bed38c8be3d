/*
 * Phone tunnel list: it builds the list binding, gives every row a reference back to itself, and
 * fills the list once the manager has loaded it. Rows call setTunnelState when their switch flips
 * and showPeers when tapped. The floating button opens a content picker whose result is handed to
 * TunnelImporter.
 */
package com.wireguard.android.fragment

import android.os.*
import android.view.*
import android.widget.*
import androidx.activity.result.contract.*
import androidx.appcompat.app.*
import androidx.fragment.app.*
import androidx.lifecycle.*
import com.daonet.au.R
import com.wireguard.android.*
import com.wireguard.android.backend.*
import com.wireguard.android.databinding.*
import com.wireguard.android.databinding.ObservableKeyedRecyclerViewAdapter.*
import com.wireguard.android.model.*
import com.wireguard.android.util.*
import kotlinx.coroutines.*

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
            // Each bound row gets this fragment, so its switch and click listeners can reach it.
            setRowConfigurationHandler(object : RowConfigurationHandler<TunnelListItemBinding, ObservableTunnel> {
                override fun onConfigureRow(binding: TunnelListItemBinding, item: ObservableTunnel, position: Int) =
                    binding.setFragment(this@TunnelListFragment)
            })
            lifecycleScope.launch { setTunnels(Application.getTunnelManager().getTunnels()) }
            root
        }

    fun setTunnelState(tunnel: ObservableTunnel, checked: Boolean) {
        lifecycleScope.launch {
            // Only a refused switch-on opens the license dialog. When the license check fails, the
            // manager returns the unchanged state, so the result is not UP.
            if (tunnel.setStateAsync(if (checked) Tunnel.State.UP else Tunnel.State.DOWN) != Tunnel.State.UP && checked)
                LicenseInputDialogFragment().show(parentFragmentManager, null)
        }
    }

    fun showPeers(tunnel: ObservableTunnel) {
        lifecycleScope.launch {
            val peers = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
            // getConfigAsync parses the .conf file on first use and caches the result on the
            // tunnel.
            for (peer in tunnel.getConfigAsync().peers)
                peers.addView(TunnelDetailPeerBindingImpl(layoutInflater.inflate(R.layout.tunnel_detail_peer, peers, false))
                    .apply { setVariable(BR.item, peer); executePendingBindings() }.root)
            AlertDialog.Builder(requireContext()).setTitle(tunnel.name).setView(peers).show()
        }
    }
}
