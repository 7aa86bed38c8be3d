package com.wireguard.android.updater

import android.content.pm.PackageInstaller
import android.os.Looper.getMainLooper
import com.wireguard.android.updater.Updater.Progress
import com.wireguard.android.updater.Updater.Version
import com.wireguard.android.util.UserKnobs
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import stubs.DauServer

private var written: ByteArrayOutputStream? = null

/** Keeps what the app writes (Robolectric's session drops it). */
@Implements(PackageInstaller.Session::class)
class KeptSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long) = ByteArrayOutputStream().also { written = it }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KeptSession::class])
class UpdaterTest {
    private fun idleUntil(cond: () -> Boolean) = assertTrue((1..500).any { shadowOf(getMainLooper()).idle(); Thread.sleep(10); cond() })

    private fun settle() = Thread.sleep(500).also { shadowOf(getMainLooper()).idle() }

    /** As in a new process: no updater coroutines, no progress, no updates served. */
    @After
    fun stop() = runBlocking {
        DauServer.updateDir = null
        Updater.updaterScope.coroutineContext.job.run { cancelChildren(); children.forEach { it.join() } }
        Updater.emitProgress(Progress.None, true)
    }

    private fun serve(vararg files: String) {
        stop()
        DauServer.updateDir = Files.createTempDirectory("u").toFile().apply { files.forEach { resolve(it).writeText(it) } }
        Updater.monitorForUpdates()
    }

    @Test
    fun newerVersionIsAnnouncedAndInstalledOnConsent() {
        serve("DaoNetAU-0.9.apk", "DaoNetAU-9.9.9.apk")
        idleUntil { Updater.state.value == Progress.Available("9.9.9") }
        assertEquals("9.9.9", runBlocking { UserKnobs.updaterNewerVersionSeen.first() })
        UserKnobs.setUpdaterNewerVersionConsented("9.9.9")
        idleUntil { written?.toString() == "DaoNetAU-9.9.9.apk" }
    }

    @Test
    fun withoutNewerVersionNothingIsAnnounced() {
        serve("DaoNetAU-1.0.0.apk")
        settle()
        assertEquals(null, runBlocking { UserKnobs.updaterNewerVersionSeen.first() })
        assertEquals(Progress.None, Updater.state.value)
    }

    @Test
    fun onlyNewerVersionsNotYetConsentedAreActedOn() {
        assertTrue(Version("1.10") > Version("1.9.9") && Version("1.0.0") <= Version("1"))
        stop()
        runBlocking { monitorForUpdatesAvailable("1.0.0") }
        UserKnobs.setUpdaterNewerVersionConsented("9.9.9")
        runBlocking { monitorForUpdatesAvailable("9.9.9"); monitorForUpdatesLaunch("1.0.0") }
        settle()
        assertEquals(Progress.None, Updater.state.value)
    }
}
