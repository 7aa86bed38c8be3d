package com.wireguard.android

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.wireguard.android.configStore.configManager
import com.wireguard.android.preference.RequestTunnelPreference
import com.wireguard.android.services.DauConnect
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.DauServer
import unnamed.LicenseInputDialogFragment

@RunWith(RobolectricTestRunner::class)
class DauClientTest {
    private val app = Application.get()
    private val prefs = configManager.getInstance(app).sharedPreferences
    private val tunnels by lazy { await { Application.getTunnelManager().getTunnels() } }
    private fun activity() = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    private fun runJob() {
        Robolectric.buildService(DauConnect::class.java).create().get().onStartJob(null)
        idleUntil { prefs.getBoolean("isTunnelRequested", false) && tunnels.size == 2 }
    }

    @Test
    fun jobRegistersAndImportsTheServedTunnelsOnce() {
        runJob()
        assertTrue(DauServer.clients.containsKey(prefs.getString("clientId", null)))
        assertFalse(prefs.contains("LicenseExpiry"))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "LICENSE_STATE_UPDATE" })
        runJob()
        assertEquals(listOf("alpha", "beta"), tunnels.map { it.name })
    }

    @Test
    fun settingsItemFetchesAgainAtMostOncePerMinute() {
        runJob()
        await { tunnels.toList().forEach { it.deleteAsync() } }
        val preference = RequestTunnelPreference(activity(), null)
        preference.performClick()
        idleUntil { tunnels.size == 2 }
        preference.performClick()
        assertEquals("Please wait one minute between tunnel requests.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusedActivationHidesTheSpinnerAndStoresNothing() {
        val dialog = LicenseInputDialogFragment().apply { show(activity().supportFragmentManager, null) }
        idleUntil { dialog._binding != null }
        val binding = dialog._binding!!
        binding.licenseKeyEntry.setText(" ")
        assertFalse(binding.activateButton.isEnabled)
        binding.licenseKeyEntry.setText("KEY-1")
        assertTrue(binding.activateButton.isEnabled)
        binding.activateButton.performClick()
        assertEquals(View.VISIBLE, dialog.loadSpinner.visibility)
        idleUntil { dialog.loadSpinner.visibility == View.INVISIBLE }
        assertEquals("KEY-1", DauServer.refusedKeys.last())
        assertFalse(prefs.contains("LicenseExpiry"))
    }
}
