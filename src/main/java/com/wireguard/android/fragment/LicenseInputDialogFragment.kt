/*
 * Dialog that shows the license expiry and takes a license key. The expiry is read from
 * configManager's shared preferences and redrawn when the dialog opens and whenever a
 * LICENSE_STATE_UPDATE broadcast arrives. The activate button sends the stored session client id
 * together with the typed key. requestLicenseActivation posts those two values, separated by CRLF,
 * and parses the reply.
 */
package com.wireguard.android.fragment

import android.content.*
import android.os.*
import android.view.*
import android.widget.*
import androidx.fragment.app.*
import androidx.lifecycle.*
import com.daonet.au.R
import com.wireguard.android.configStore.*
import com.wireguard.android.util.*
import java.text.*
import java.util.*
import kotlinx.coroutines.*

class LicenseInputDialogFragment : DialogFragment(R.layout.license_input_dialog) {
    class Binding(view: View) {
        val licenseText: TextView = view.findViewById(R.id.license_text)!!
        val licenseKeyEntry: EditText = view.findViewById(R.id.license_key_entry)!!
        val activateButton: View = view.findViewById(R.id.activate_button)!!
    }

    // Null until onViewCreated; updateLicenseText skips the text while it is null.
    var _binding: Binding? = null
    lateinit var loadSpinner: View
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = updateLicenseText()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = Binding(view).also { _binding = it }
        loadSpinner = view.findViewById(R.id.load_spinner)!!
        binding.licenseKeyEntry.addTextChangedListener(ActivateButtonTextWatcher(binding.activateButton))
        binding.licenseKeyEntry.addTextChangedListener(InputLayoutTextWatcher(view.findViewById(R.id.license_key_layout)!!))
        binding.activateButton.setOnClickListener {
            // The spinner shows while activateLicense runs.
            loadSpinner.visibility = View.VISIBLE
            val dauSession = configManager.getInstance(requireContext()).sharedPreferences.getString("sessionClientId", "")!!
            lifecycleScope.launch { activateLicense(dauSession, binding.licenseKeyEntry.text.toString()) }
        }
        updateLicenseText()
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app. Each registration
        // here is paired with the unregister in onDestroyView.
        requireContext().registerReceiver(receiver, IntentFilter("LICENSE_STATE_UPDATE"), Context.RECEIVER_NOT_EXPORTED)
    }

    override fun onDestroyView() {
        requireContext().unregisterReceiver(receiver)
        super.onDestroyView()
    }

    fun updateLicenseText() {
        val config = configManager.getInstance(requireContext())
        // Stored in epoch seconds. 0, the default when the key is missing, selects the
        // trial-expired text.
        val expiry = config.sharedPreferences.getLong(config.licenseExpiryKey, 0)
        _binding?.licenseText?.text =
            if (expiry > 0) getString(R.string.license_expiry_text, date(expiry)) else getString(R.string.license_trial_expired_text)
    }
}

/**
 * Multiplies by 1000 because Date takes milliseconds, and formats in the default locale's date
 * style.
 */
private fun date(seconds: Long) = DateFormat.getDateInstance().format(Date(seconds * 1000))

/** The server answers the new expiry in epoch seconds; a refusal or error gives 0. */
fun requestLicenseActivation(application: LicenseInputDialogFragment, dauSession: String, passText: String) = runCatching {
    // Any failure, including a reply that toLong cannot parse, falls through to getOrDefault.
    val expiry = DauSecureRequest(application.requireContext(), {}, { _, _ -> }).post("license", "$dauSession\r\n$passText").toLong()
    date(expiry) to expiry
}.getOrDefault("" to 0L)
