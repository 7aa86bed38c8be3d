package com.wireguard.android.fragment

import android.content.Intent
import android.view.View
import com.daonet.au.R
import com.wireguard.android.configStore.configManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Any exception only hides the spinner, so nothing is persisted or broadcast and the dialog stays
 * as it was.
 */
suspend fun LicenseInputDialogFragment.activateLicense(dauSession: String, passText: String)
{
    try
    {
        // Try to activate the license.
        val (Status, Expiry) = withContext(Dispatchers.IO)
        {
            // Runs on the IO dispatcher so the request does not block the main thread.
            requestLicenseActivation(application = this@activateLicense, dauSession, passText)
        }

        // Hide the loading spinner.
        loadSpinner.visibility = View.INVISIBLE

        // If activation failed, leave it at that.
        if(Expiry <= 0L) return

        // Activation succeeded, so let the user know the
        // result with an appropriate hint message.
        _binding!!.licenseKeyEntry.hint = resources.getString(R.string.license_activated_text, Status)

        // Persist the result.
        val config = configManager.getInstance(requireContext())
        config.sharedPreferences.edit().putLong(config.licenseExpiryKey, Expiry).apply()

        // Update the UI if necessary.
        updateLicenseText()

        // Notify any activity subscribed to changes in
        // the license's status that a change has occurred.
        requireContext().sendBroadcast(Intent("LICENSE_STATE_UPDATE"))

        // Clear the entry.
        _binding!!.licenseKeyEntry.setText("")
        _binding!!.licenseKeyEntry.text?.clear()
    }
    catch(_: Exception)
    {
        // Without this, a failed request would leave the spinner showing.
        loadSpinner.visibility = View.INVISIBLE
    }
}
