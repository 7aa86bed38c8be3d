package com.wireguard.android

import android.content.pm.*
import android.view.*
import com.wireguard.android.activity.*
import com.wireguard.android.backend.Tunnel.State.*
import com.wireguard.android.configStore.*
import com.wireguard.android.services.*
import com.wireguard.android.updater.*
import com.wireguard.android.updater.Updater.Progress
import com.wireguard.android.updater.Updater.Version
import com.wireguard.android.util.*
import com.wireguard.config.*
import java.io.*
import java.nio.file.*
import java.time.*
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.*
import org.robolectric.*
import org.robolectric.Shadows.*
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import stubs.*
import unnamed.*

private val installed = ByteArrayOutputStream()

/** Keeps what the app writes to an install session (Robolectric's session drops it). */
@Implements(PackageInstaller.Session::class)
class KeptSession : ShadowPackageInstaller.ShadowSession() {
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long) = installed
}

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(shadows = [KeptSession::class])
class ServicesTest {
    private val app = Application.get()
    private val config = configManager.getInstance(app)
    private val tunnels by lazy { await { Application.getTunnelManager().getTunnels() } }
    private val settings by lazy { Robolectric.buildActivity(SettingsActivity::class.java).setup().get().supportFragmentManager }

    private fun expired(turndown: Boolean) = await { withContext(Dispatchers.IO) { config.testLicenseExpired(turndown) } }

    private fun storeExpiry(secondsFromNow: Long) =
        config.sharedPreferences.edit().putLong(config.licenseExpiryKey, Instant.now().epochSecond + secondsFromNow).commit()

    private fun runJob() {
        Robolectric.buildService(DauConnect::class.java).create().get().onStartJob(null)
        idleUntil { tunnels.size == 2 }
    }

    @Test
    fun licenceCheckCountsFreeTimeTurnsDownAndHonoursStoredExpiry() {
        val tunnel = await { Application.getTunnelManager().create("t", Config.parse("[Interface]".byteInputStream())) }
        assertEquals(listOf(UP, false), listOf(await { tunnel.setStateAsync(UP) }, expired(true)))
        // 900 s used before a restart still count: the minute check brings the running tunnel down.
        app.getSharedPreferences("GoBackend", 0).edit().putLong("TotalTunnelUpSeconds", 900).commit()
        assertEquals(listOf(true, DOWN), listOf(expired(true), tunnel.state))
        assertEquals(DOWN, await { tunnel.setStateAsync(UP) })
        storeExpiry(3600)
        assertEquals(UP, await { tunnel.setStateAsync(UP) })
        storeExpiry(-1)
        assertEquals(listOf(true, UP), listOf(expired(false), tunnel.state))
    }

    @Test
    fun anotherBackendCountsAsExpired() {
        UserKnobs.setEnableKernelModule(true)
        storeExpiry(3600)
        assertTrue(expired(false))
    }

    @Test
    fun jobRegistersAndImportsTheServedTunnels() {
        runJob()
        assertTrue(config.sharedPreferences.getString("clientId", null) in DauServer.clients)
        assertFalse(config.sharedPreferences.contains(config.licenseExpiryKey))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "LICENSE_STATE_UPDATE" })
        assertEquals(listOf("alpha", "beta"), tunnels.map { it.name })
    }

    @Test
    fun settingsItemFetchesAgainAtMostOncePerMinute() {
        runJob()
        await { tunnels.toList().forEach { it.deleteAsync() } }
        val item = (settings.fragments[0] as SettingsActivity.SettingsFragment).preferenceScreen.getPreference(1)
        item.performClick()
        idleUntil { tunnels.size == 2 }
        item.performClick()
        assertEquals("Please wait one minute between tunnel requests.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusedActivationHidesTheSpinnerAndStoresNothing() {
        val dialog = LicenseInputDialogFragment().apply { showNow(settings, null) }
        with(dialog._binding!!) {
            licenseKeyEntry.setText(" ")
            assertFalse(activateButton.isEnabled)
            licenseKeyEntry.setText("KEY-1")
            activateButton.performClick()
        }
        idleUntil { dialog.loadSpinner.visibility == View.INVISIBLE }
        assertEquals("KEY-1", DauServer.refusedKeys.last())
        assertFalse(config.sharedPreferences.contains(config.licenseExpiryKey))
    }

    /** The app's start ran Updater.monitorForUpdates(); its loop polls again here, as after its wait. */
    @Test
    fun onlyANewerVersionIsAnnouncedAndInstalledOnConsent() {
        assertTrue(Version("1.10") > Version("1.9.9") && Version("1.0.0") <= Version("1"))
        DauServer.updateDir = Files.createTempDirectory("updates").toFile()
        DauServer.updateDir!!.resolve("DaoNetAU-1.0.0.apk").writeText("old")
        assertEquals(null, runBlocking { withTimeoutOrNull(500) { monitorForUpdatesLoop() } })
        assertEquals(Progress.None, Updater.state.value)
        DauServer.updateDir!!.resolve("DaoNetAU-9.9.9.apk").writeText("new")
        runBlocking { monitorForUpdatesLoop() }
        idleUntil { Updater.state.value == Progress.Available("9.9.9") }
        UserKnobs.setUpdaterNewerVersionConsented("9.9.9")
        idleUntil { installed.toString() == "new" }
        DauServer.updateDir = null
    }
}
