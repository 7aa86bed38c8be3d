package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.daonet.au.R
import com.google.android.material.textfield.TextInputEditText
import com.wireguard.android.configStore.configManager
import com.wireguard.android.util.DauSecureRequest
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Asks for a licence key; the screens open it when a tunnel may not go up. */
class LicenseInputDialogFragment : DialogFragment() {
    class Binding(val root: View) {
        val licenseText: TextView = root.findViewById(R.id.license_text)!!
        val licenseKeyEntry: TextInputEditText = root.findViewById(R.id.license_key_entry)!!
        val activateButton: View = root.findViewById(R.id.activate_button)!!
    }

    var _binding: Binding? = null
    lateinit var loadSpinner: View
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = updateLicenseText()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = Binding(inflater.inflate(R.layout.license_input_dialog, container, false)).also { _binding = it }
        loadSpinner = binding.root.findViewById(R.id.load_spinner)!!
        binding.licenseKeyEntry.addTextChangedListener(ActivateButtonTextWatcher(binding.activateButton))
        binding.licenseKeyEntry.addTextChangedListener(InputLayoutTextWatcher(binding.root.findViewById(R.id.license_key_layout)!!))
        binding.activateButton.setOnClickListener {
            loadSpinner.visibility = View.VISIBLE
            val dauSession = configManager.getInstance(requireContext()).sharedPreferences.getString("sessionClientId", "")!!
            lifecycleScope.launch { activateLicense(dauSession, binding.licenseKeyEntry.text.toString()) }
        }
        updateLicenseText()
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        requireContext().registerReceiver(receiver, IntentFilter("LICENSE_STATE_UPDATE"), Context.RECEIVER_NOT_EXPORTED)
    }

    override fun onStop() {
        requireContext().unregisterReceiver(receiver)
        super.onStop()
    }

    fun updateLicenseText() {
        val config = configManager.getInstance(requireContext())
        val expiry = config.sharedPreferences.getLong(config.licenseExpiryKey, 0)
        lifecycleScope.launch {
            val expired = withContext(Dispatchers.IO) { config.testLicenseExpired(false) }
            _binding?.licenseText?.text = if (expiry > 0) getString(R.string.license_expiry_text, date(expiry))
                else getString(if (expired) R.string.license_trial_expired_text else R.string.license_trial_text)
        }
    }
}

private fun date(seconds: Long) = DateFormat.getDateInstance().format(Date(seconds * 1000))

/** The server answers the new expiry (epoch seconds); a refusal or error gives 0. */
fun requestLicenseActivation(application: Fragment, dauSession: String, passText: String): Pair<String, Long> = try {
    val context = application.requireContext()
    val expiry = DauSecureRequest(context, {}, { _, _ -> }).post("license", "$dauSession\r\n$passText").trim().toLong()
    date(expiry) to expiry
} catch (e: Exception) {
    "" to 0L
}
