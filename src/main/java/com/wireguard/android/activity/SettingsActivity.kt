/*
 * Shows the preference screen from R.xml.preferences. PreferenceFragmentCompat stores values in
 * the default shared preferences, the store that Constants.dauServer reads.
 */
package com.wireguard.android.activity

import android.os.*
import androidx.appcompat.app.*
import androidx.preference.*
import com.daonet.au.R

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored activity already has the fragment.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().add(android.R.id.content, SettingsFragment()).commit()
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) =
            setPreferencesFromResource(R.xml.preferences, rootKey)
    }
}
