/*
 * TV screen that swaps one RecyclerView between two adapters: tunnel rows, and a file browser used
 * to import a config. A tunnel row click toggles the tunnel or, while delete mode is on, deletes
 * it. A file row click descends into a directory, or imports the file and switches back to the
 * tunnel rows.
 */
package com.wireguard.android.activity

import android.net.*
import android.os.*
import android.view.*
import android.widget.*
import androidx.appcompat.app.*
import androidx.databinding.*
import androidx.lifecycle.*
import androidx.recyclerview.widget.*
import com.daonet.au.R
import com.wireguard.android.*
import com.wireguard.android.backend.*
import com.wireguard.android.databinding.*
import com.wireguard.android.fragment.*
import com.wireguard.android.model.*
import com.wireguard.android.util.*
import java.io.*
import kotlinx.coroutines.*

class TvMainActivity : AppCompatActivity() {
    // A File whose key is its name inside parent, so that rows can be matched back to files by
    // key.
    class KeyedFile(parent: File, override val key: String) : File(parent, key), Keyed<String>

    // One flag shared by every tunnel row: the delete button flips it, and each row's binding
    // shows or hides its delete marker.
    private val isDeleting = ObservableBoolean()
    private val files = ObservableKeyedArrayList<String, KeyedFile>()
    private val fileRows = ObservableKeyedRecyclerViewAdapter(R.layout.tv_file_list_item, files) {
        /**
         * Finds the clicked file by the row's key; first throws if no entry matches.
         */
        TvFileListItemBindingImpl(it).apply { root.setOnClickListener { open(files.first { it.key == mKey }) } }
    }
    private val tunnelRows = ObservableKeyedRecyclerViewAdapter<String, ObservableTunnel>(R.layout.tv_tunnel_list_item, null) {
        TvTunnelListItemBindingImpl(it).apply {
            setIsDeleting(isDeleting)
            setIsFocused(ObservableBoolean())
            // Feeds the focus state into the binding, which marks the row selected.
            root.setOnFocusChangeListener { _, hasFocus -> mIsFocused.set(hasFocus) }
            root.setOnClickListener { lifecycleScope.launch { onClick(mItem) } }
        }
    }
    private val list by lazy { findViewById<RecyclerView>(R.id.list)!! }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tv_activity)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = tunnelRows
        // Until the manager's list is ready, the adapter's list is null and it shows no rows.
        lifecycleScope.launch { tunnelRows.list = Application.getTunnelManager().getTunnels() }
        findViewById<View>(R.id.delete_button)!!.setOnClickListener { isDeleting.set(!isDeleting.get()) }
        findViewById<View>(R.id.import_button)!!.setOnClickListener { open(Environment.getExternalStorageDirectory()) }
    }

    private suspend fun onClick(tunnel: ObservableTunnel) {
        if (isDeleting.get()) return tunnel.deleteAsync()
        val state = if (tunnel.state == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP
        // A result other than the requested state means the UP was refused, as when the license
        // check fails, so the license dialog opens.
        if (tunnel.setStateAsync(state) != state) LicenseInputDialogFragment().show(supportFragmentManager, null)
    }

    private fun open(file: File) {
        if (file.isDirectory) {
            files.clear()
            // ".." is listed first so that File(dir, "..") leads to the parent. An unreadable
            // directory gives a null list and shows only "..". Example: children b.conf and a.conf
            // are shown as .., a.conf, b.conf.
            files.addAll((listOf("..") + file.list().orEmpty().sorted()).map { KeyedFile(file, it) })
            list.adapter = fileRows
        } else lifecycleScope.launch {
            TunnelImporter.importTunnel(contentResolver, Uri.fromFile(file)) { Toast.makeText(this@TvMainActivity, it, Toast.LENGTH_LONG).show() }
            // Switches back whether or not the import succeeded; the importer reports through the
            // toast callback.
            list.adapter = tunnelRows
        }
    }
}
