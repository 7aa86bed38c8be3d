package com.wireguard.android

import android.view.View
import com.wireguard.android.activity.SettingsActivity
import com.wireguard.android.configStore.configManager
import com.wireguard.android.services.DauConnect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
    private val settings by lazy { Robolectric.buildActivity(SettingsActivity::class.java).setup().get().supportFragmentManager }

    private fun runJob() {
        Robolectric.buildService(DauConnect::class.java).create().get().onStartJob(null)
        idleUntil { tunnels.size == 2 }
    }

    @Test
    fun jobRegistersAndImportsTheServedTunnels() {
        runJob()
        assertTrue(prefs.getString("clientId", null) in DauServer.clients)
        assertFalse(prefs.contains("LicenseExpiry"))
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
            assertTrue(activateButton.isEnabled)
            activateButton.performClick()
        }
        assertEquals(View.VISIBLE, dialog.loadSpinner.visibility)
        idleUntil { dialog.loadSpinner.visibility == View.INVISIBLE }
        assertEquals("KEY-1", DauServer.refusedKeys.last())
        assertFalse(prefs.contains("LicenseExpiry"))
    }
}
