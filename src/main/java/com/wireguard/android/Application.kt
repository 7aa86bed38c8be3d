package com.wireguard.android

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.WgQuickBackend
import com.wireguard.android.configStore.configManager
import com.wireguard.android.model.TunnelManager
import com.wireguard.android.services.DauConnect
import com.wireguard.android.updater.Updater
import com.wireguard.android.util.UserKnobs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class Application : android.app.Application() {
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var backend: Backend? = null
    private lateinit var tunnelManager: TunnelManager

    override fun onCreate() {
        super.onCreate()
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

        suspend fun getBackend(): Backend = synchronized(get()) {
            get().backend ?: (if (UserKnobs.enableKernelModule) WgQuickBackend() else GoBackend(get())).also { get().backend = it }
        }

        fun getTunnelManager() = get().tunnelManager
    }
}
