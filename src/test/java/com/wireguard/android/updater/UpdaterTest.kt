package com.wireguard.android.updater

import android.content.pm.PackageInstaller
import com.wireguard.android.idleUntil
import com.wireguard.android.updater.Updater.Progress
import com.wireguard.android.updater.Updater.Version
import com.wireguard.android.util.UserKnobs
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import stubs.DauServer

private val written = ByteArrayOutputStream()

/** Keeps what the app writes (Robolectric's session drops it). */
@Implements(PackageInstaller.Session::class)
class KeptSession : ShadowPackageInstaller.ShadowSession() {
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long) = written
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KeptSession::class])
class UpdaterTest {
    /** The app's start ran Updater.monitorForUpdates(); its loop polls again here, as after its wait. */
    @Test
    fun onlyNewerVersionsAreAnnouncedAndInstalledOnConsent() {
        assertTrue(Version("1.10") > Version("1.9.9") && Version("1.0.0") <= Version("1"))
        DauServer.updateDir = Files.createTempDirectory("u").toFile().apply { resolve("DaoNetAU-1.0.0.apk").writeText("old") }
        runBlocking {
            assertEquals(null, withTimeoutOrNull(500) { monitorForUpdatesLoop() })
            monitorForUpdatesAvailable("1.0.0")
        }
        assertEquals(Progress.None, Updater.state.value)

        // The announcement comes from the stored seen version.
        DauServer.updateDir!!.resolve("DaoNetAU-9.9.9.apk").writeText("new")
        runBlocking { monitorForUpdatesLoop() }
        idleUntil { Updater.state.value == Progress.Available("9.9.9") }
        UserKnobs.setUpdaterNewerVersionConsented("9.9.9")
        idleUntil { written.toString() == "new" }

        Updater.state.value = Progress.None
        runBlocking { monitorForUpdatesAvailable("9.9.9"); monitorForUpdatesLaunch("1.0.0") }
        Thread.sleep(500)
        assertEquals(Progress.None, Updater.state.value)
        DauServer.updateDir = null
    }
}
