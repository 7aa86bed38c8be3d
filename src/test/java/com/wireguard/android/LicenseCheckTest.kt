package com.wireguard.android

import com.wireguard.android.backend.Tunnel.State.DOWN
import com.wireguard.android.backend.Tunnel.State.UP
import com.wireguard.android.configStore.configManager
import com.wireguard.android.util.UserKnobs
import com.wireguard.config.Config
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseCheckTest {
    private val app = Application.get()
    private val config = configManager.getInstance(app)

    private fun expired(turndown: Boolean) = await { withContext(Dispatchers.IO) { config.testLicenseExpired(turndown) } }

    private fun setUsedSeconds(seconds: Long) =
        app.getSharedPreferences("GoBackend", 0).edit().putLong("TotalTunnelUpSeconds", seconds).commit()

    @Test
    fun freeTimeThenExpiryThenStoredExpiry() {
        val tunnel = await {
            Application.getTunnelManager().create("t1", Config.parse("[Interface]\nPrivateKey = a\n".byteInputStream()))
        }
        assertEquals(UP, await { tunnel.setStateAsync(UP) })
        assertFalse(expired(true))
        // 900 s used before a restart still count: the minute check brings the running tunnel down.
        setUsedSeconds(900)
        assertTrue(expired(true))
        assertEquals(DOWN, tunnel.state)
        assertEquals(DOWN, await { tunnel.setStateAsync(UP) })
        config.sharedPreferences.edit().putLong(config.licenseExpiryKey, Instant.now().epochSecond + 3600).commit()
        assertEquals(UP, await { tunnel.setStateAsync(UP) })
        config.sharedPreferences.edit().putLong(config.licenseExpiryKey, Instant.now().epochSecond - 1).commit()
        assertTrue(expired(false))
        assertEquals(UP, tunnel.state)
    }

    @Test
    fun anotherBackendCountsAsExpired() {
        UserKnobs.setEnableKernelModule(true)
        config.sharedPreferences.edit().putLong(config.licenseExpiryKey, Instant.now().epochSecond + 3600).commit()
        assertTrue(expired(false))
    }
}
