/*
 * Process-wide entry point: onCreate publishes the instance, starts loading the tunnel list,
 * schedules the DauConnect job, starts update monitoring and runs a once-a-minute license check on
 * the IO dispatcher. The companion gives other code the instance, its scope, a lazily chosen
 * backend and the tunnel manager. All of them go through get(), so none may be called before
 * onCreate has set instance.
 */
package com.wireguard.android

import android.app.job.*
import android.content.*
import com.wireguard.android.backend.*
import com.wireguard.android.configStore.*
import com.wireguard.android.model.*
import com.wireguard.android.services.*
import com.wireguard.android.updater.*
import com.wireguard.android.util.*
import kotlinx.coroutines.*

open class Application : android.app.Application() {
    // SupervisorJob keeps one failed child, such as the license loop, from cancelling the others.
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var backend: Backend? = null
    private lateinit var tunnelManager: TunnelManager

    override fun onCreate() {
        super.onCreate()
        // This must come first, because TunnelManager.onCreate and Updater's CURRENT_VERSION both
        // reach the instance through get().
        instance = this
        tunnelManager = TunnelManager(this).also { it.onCreate() }
        getSystemService(JobScheduler::class.java)!!.schedule(
            JobInfo.Builder(DAU_CONNECT_JOB_ID, ComponentName(this, DauConnect::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build()
        )
        Updater.monitorForUpdates()
        applicationScope.launch(Dispatchers.IO) {
            while (true) {
                delay(60_000)
                configManager.getInstance(this@Application).testLicenseExpired(true)
            }
        }
    }

    companion object {
        const val DAU_CONNECT_JOB_ID = 1
        private lateinit var instance: Application

        fun get() = instance

        fun getApplicationScope() = get().applicationScope

        /**
         * The first call fixes the backend for the life of the process, so a later change of
         * UserKnobs.enableKernelModule has no effect. The lock on the instance keeps two callers
         * from building two backends.
         */
        suspend fun getBackend(): Backend = synchronized(get()) {
            get().backend ?: (if (UserKnobs.enableKernelModule) WgQuickBackend() else GoBackend(get())).also { get().backend = it }
        }

        fun getTunnelManager() = get().tunnelManager
    }
}
