package com.wireguard.android.activity

import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.ObservableBoolean
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.daonet.au.R
import com.wireguard.android.Application
import com.wireguard.android.backend.Tunnel.State.DOWN
import com.wireguard.android.backend.Tunnel.State.UP
import com.wireguard.android.databinding.Keyed
import com.wireguard.android.databinding.ObservableKeyedArrayList
import com.wireguard.android.databinding.ObservableKeyedRecyclerViewAdapter
import com.wireguard.android.databinding.ObservableKeyedRecyclerViewAdapter.RowConfigurationHandler
import com.wireguard.android.databinding.TvFileListItemBindingImpl
import com.wireguard.android.databinding.TvTunnelListItemBindingImpl
import com.wireguard.android.model.ObservableTunnel
import com.wireguard.android.util.TunnelImporter
import java.io.File
import kotlinx.coroutines.launch
import unnamed.LicenseInputDialogFragment

/** Tunnel rows that a click toggles (or deletes in delete mode), and a file list to import a .conf from. */
class TvMainActivity : AppCompatActivity() {
    class KeyedFile(parent: File, name: String) : File(parent, name), Keyed<String> {
        override val key: String get() = name
    }

    private val isDeleting = ObservableBoolean()
    private val files = ObservableKeyedArrayList<String, KeyedFile>()
    private val fileRows = ObservableKeyedRecyclerViewAdapter(R.layout.tv_file_list_item, files) { TvFileListItemBindingImpl(it) }
    private val tunnelRows =
        ObservableKeyedRecyclerViewAdapter<String, ObservableTunnel>(R.layout.tv_tunnel_list_item, null) { TvTunnelListItemBindingImpl(it) }
    private lateinit var list: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tv_activity)
        list = findViewById<RecyclerView>(R.id.list)!!.apply { adapter = tunnelRows }
        lifecycleScope.launch { tunnelRows.list = Application.getTunnelManager().getTunnels() }
        findViewById<View>(R.id.delete_button)!!.setOnClickListener { isDeleting.set(!isDeleting.get()) }
        findViewById<View>(R.id.import_button)!!.setOnClickListener { showFiles(Environment.getExternalStorageDirectory()) }
        tunnelRows.rowConfigurationHandler = object : RowConfigurationHandler<ViewDataBinding, ObservableTunnel> {
            override fun onConfigureRow(binding: ViewDataBinding, item: ObservableTunnel, position: Int) {
                val focused = ObservableBoolean()
                (binding as TvTunnelListItemBindingImpl).setIsDeleting(isDeleting)
                binding.setIsFocused(focused)
                binding.root.setOnFocusChangeListener { _, hasFocus -> focused.set(hasFocus) }
                binding.root.setOnClickListener { lifecycleScope.launch { onClick(item) } }
            }
        }
        fileRows.rowConfigurationHandler = object : RowConfigurationHandler<ViewDataBinding, KeyedFile> {
            override fun onConfigureRow(binding: ViewDataBinding, item: KeyedFile, position: Int) =
                binding.root.setOnClickListener {
                    if (item.isDirectory) showFiles(item.canonicalFile) else lifecycleScope.launch {
                        TunnelImporter.importTunnel(contentResolver, Uri.fromFile(item)) {
                            Toast.makeText(this@TvMainActivity, it, Toast.LENGTH_LONG).show()
                        }
                        list.adapter = tunnelRows
                    }
                }
        }
    }

    private suspend fun onClick(tunnel: ObservableTunnel) {
        if (isDeleting.get()) return tunnel.deleteAsync()
        if (tunnel.state == UP) tunnel.setStateAsync(DOWN)
        else if (tunnel.setStateAsync(UP) != UP) LicenseInputDialogFragment().show(supportFragmentManager, null)
    }

    private fun showFiles(dir: File) {
        files.clear()
        files.add(KeyedFile(dir, ".."))
        dir.list()?.sorted()?.forEach { files.add(KeyedFile(dir, it)) }
        list.adapter = fileRows
    }
}
