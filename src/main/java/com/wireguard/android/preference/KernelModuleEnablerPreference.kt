/*
 * A settings entry that lets the user switch between the kernel-module backend and the default
 * one. It starts hidden and shows itself once the current backend type is known. A click records
 * the new choice in UserKnobs and brings every tunnel down concurrently. It then relaunches
 * SettingsActivity and ends the process. The private State enum decides the title, the summary,
 * whether the entry is visible and whether it can be clicked.
 */
package com.wireguard.android.preference

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.util.Log
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import com.daonet.au.R
import com.wireguard.android.Application
import com.wireguard.android.activity.SettingsActivity
import com.wireguard.android.backend.Tunnel
import com.wireguard.android.backend.WgQuickBackend
import com.wireguard.android.util.UserKnobs
import com.wireguard.android.util.activity
import com.wireguard.android.util.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.system.exitProcess

class KernelModuleEnablerPreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {

    private var state: State = State.UNKNOWN
        set(value) {
            if (field != value) {
                field = value
                if (isEnabled != value.shouldEnableView)
                    isEnabled = value.shouldEnableView
                if (isVisible != value.visible)
                    isVisible = value.visible
                notifyChanged()
            }
        }

    init {
        isVisible = false
        // The backend is looked up asynchronously, so the entry stays hidden in UNKNOWN until this
        // sets ENABLED for WgQuickBackend or DISABLED for anything else.
        lifecycleScope.launch {
            state = if (Application.getBackend() is WgQuickBackend) State.ENABLED else State.DISABLED
        }
    }

    override fun onClick() {
        activity.lifecycleScope.launch {
            // A click in ENABLING or DISABLING changes neither the state nor the knob, but still
            // runs the shutdown and restart below.
            if (state == State.DISABLED) {
                state = State.ENABLING
                UserKnobs.setEnableKernelModule(true)
            } else if (state == State.ENABLED) {
                state = State.DISABLING
                UserKnobs.setEnableKernelModule(false)
            }
            val downings = Application.getTunnelManager().getTunnels().map {
                // Each SupervisorJob keeps one failing tunnel from cancelling its siblings.
                // awaitAll still throws on the first failure, which is logged, and no restart
                // follows; the state stays ENABLING or DISABLING with the view disabled.
                async(SupervisorJob()) { it.setStateAsync(Tunnel.State.DOWN) }
            }
            try {
                downings.awaitAll()
            } catch (e: Throwable) {
                Log.e("DaoNetVPN/" + KernelModuleEnablerPreference::class.java.simpleName, Log.getStackTraceString(e))
                return@launch
            }
            try {
                // Restart the app so the new backend choice takes effect
                withContext(Dispatchers.IO) {
                    // NEW_TASK is set because the activity is started from the application context
                    // rather than an activity; exitProcess(0) then ends the current process.
                    val intent = Intent(context, SettingsActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    Application.get().startActivity(intent)
                    exitProcess(0)
                }
            } catch (e: Throwable) {
                Log.e("DaoNetVPN/" + KernelModuleEnablerPreference::class.java.simpleName, Log.getStackTraceString(e))
                return@launch
            }
        }
    }

    override fun getSummary(): CharSequence {
        // UNKNOWN carries resource id 0, so an empty string is returned instead of calling
        // getString with it.
        return if (state == State.UNKNOWN) "" else context.getString(state.summaryResourceId)
    }

    override fun getTitle(): CharSequence {
        return if (state == State.UNKNOWN) "" else context.getString(state.titleResourceId)
    }

    /**
     * ENABLING and DISABLING stay visible but not clickable while the restart is pending.
     */
    private enum class State(val titleResourceId: Int, val summaryResourceId: Int, val shouldEnableView: Boolean, val visible: Boolean) {
        UNKNOWN(0, 0, false, false),
        ENABLED(R.string.kernel_module_disable, R.string.kernel_module_enabled_summary, true, true),
        DISABLED(R.string.kernel_module_enable, R.string.kernel_module_disabled_summary, true, true),
        ENABLING(R.string.kernel_module_enable, R.string.kernel_module_restarting, false, true),
        DISABLING(R.string.kernel_module_disable, R.string.kernel_module_restarting, false, true),
    }
}
