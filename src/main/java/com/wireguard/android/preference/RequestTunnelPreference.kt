/*
 * A settings entry that asks for tunnel configurations and imports whatever it receives. Clicks
 * are limited to one per minute, using a timestamp kept in SharedPreferences so the limit survives
 * restarts. An accepted click builds a DauSecureRequest whose callback gets a list of URIs, a
 * ContentResolver and a configManager, then runs the request on the main dispatcher. The callback
 * hands those URIs to importTunnelConfFiles.
 */
package com.wireguard.android.preference

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.widget.Toast
import androidx.preference.Preference
import com.daonet.au.R
import com.wireguard.android.configStore.configManager
import com.wireguard.android.util.DauSecureRequest
import com.wireguard.android.util.TunnelImporter
import com.wireguard.android.util.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RequestTunnelPreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {

    override fun getSummary(): CharSequence {
        return context.getString(R.string.request_tunnel_summary)
    }

    override fun getTitle(): CharSequence {
        return context.getString(R.string.request_tunnel_title)
    }
    private val tunnelRequestTimes = mutableListOf<Long>()

    override fun onClick() {
        val sharedPreferences = context.getSharedPreferences("TunnelRequestPrefs", Context.MODE_PRIVATE)
        val lastRequestTime = sharedPreferences.getLong("lastTunnelRequestTime", 0L)
        val currentTime = System.currentTimeMillis()
        // Allow at most one tunnel request per minute
        if (currentTime - lastRequestTime > 60000) {
            val request = DauSecureRequest(context, {}) { data, dnsContentResolver, dauConf ->
                lifecycleScope.launch {
                    importTunnelConfFiles(data, dnsContentResolver, dauConf)
                }
            }
            lifecycleScope.launch(Dispatchers.Main) {
                request.execute()
            }
            // The timestamp is stored as soon as the request is launched, whether or not it later
            // succeeds, so a failed request also blocks the next minute.
            sharedPreferences.edit().putLong("lastTunnelRequestTime", System.currentTimeMillis()).apply()
        } else {
            Toast.makeText(context, "Please wait one minute between tunnel requests.", Toast.LENGTH_SHORT).show()
        }
    }

    private suspend fun importTunnelConfFiles(
        data: List<Uri>,
        dnsContentResolver : ContentResolver,
        dauConf : configManager
    ) {

        // URIs are imported one by one through TunnelImporter with an empty completion callback;
        // an empty list imports nothing.
        data.forEach {
                uri ->
            TunnelImporter.importTunnel(dnsContentResolver,uri){
            }
        }

        // Set after the loop, only when tunnels came.
        if (data.isNotEmpty()) dauConf.sharedPreferences.edit().putBoolean("isTunnelRequested",true).apply()
    }
}
