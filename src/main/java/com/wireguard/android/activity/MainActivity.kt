package com.wireguard.android.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.daonet.au.R
import com.google.android.material.snackbar.Snackbar
import com.wireguard.android.fragment.TunnelListFragment
import com.wireguard.android.updater.Updater
import com.wireguard.android.util.UserKnobs
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().add(android.R.id.content, TunnelListFragment()).commit()
        lifecycleScope.launch {
            Updater.state.collect {
                if (it is Updater.Progress.Available)
                    Snackbar.make(findViewById(android.R.id.content)!!, getString(R.string.updater_available, it.version), Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.updater_action) { _ -> UserKnobs.setUpdaterNewerVersionConsented(it.version) }.show()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(R.string.settings).intent = Intent(this, SettingsActivity::class.java)
        return true
    }
}
