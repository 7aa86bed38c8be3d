/*
 * Phone entry screen: it hosts the tunnel list and turns an Available update state into a
 * snackbar. The snackbar's action records the user's consent for that version, which
 * Updater.monitorForUpdates collects.
 */
package com.wireguard.android.activity

import android.content.*
import android.os.*
import android.view.*
import androidx.appcompat.app.*
import androidx.lifecycle.*
import com.daonet.au.R
import com.google.android.material.snackbar.*
import com.wireguard.android.fragment.*
import com.wireguard.android.updater.*
import com.wireguard.android.util.*
import kotlinx.coroutines.*

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the list itself, and adding it again would
        // stack a second copy.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().add(android.R.id.content, TunnelListFragment()).commit()
        lifecycleScope.launch {
            // state is a StateFlow, so its current value arrives at once and a recreated activity
            // shows the snackbar again.
            Updater.state.collect {
                if (it is Updater.Progress.Available)
                    Snackbar.make(findViewById(android.R.id.content)!!, getString(R.string.updater_available, it.version), Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.updater_action) { _ -> UserKnobs.setUpdaterNewerVersionConsented(it.version) }.show()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // With no onOptionsItemSelected override, selecting the item starts its intent.
        menu.add(R.string.settings).intent = Intent(this, SettingsActivity::class.java)
        return true
    }
}
