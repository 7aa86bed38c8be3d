/*
 * Runs the app end to end under Robolectric against the loopback DauServer stub. It covers licence
 * expiry and turndown, the registration job and its rate-limited refetch, refused activation,
 * update announcement and install, file import with the switch and peer dialog, the kernel-module
 * restart, and the TV import and delete flow. await and idleUntil wait on asynchronous work by
 * running the paused main looper. Nothing here resets DauServer's maps or the installed buffer
 * between tests.
 */
package com.wireguard.android

import android.app.*
import android.content.*
import android.content.pm.*
import android.net.*
import android.os.*
import android.view.*
import android.widget.*
import androidx.preference.*
import com.daonet.au.R
import com.wireguard.android.activity.*
import com.wireguard.android.backend.*
import com.wireguard.android.backend.Tunnel.State.*
import com.wireguard.android.configStore.*
import com.wireguard.android.fragment.*
import com.wireguard.android.services.*
import com.wireguard.android.updater.*
import com.wireguard.android.updater.Updater.Progress
import com.wireguard.android.updater.Updater.Version
import com.wireguard.android.util.*
import com.wireguard.config.*
import java.io.*
import java.nio.file.*
import java.security.*
import java.time.*
import kotlin.concurrent.*
import kotlinx.coroutines.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.*
import org.robolectric.*
import org.robolectric.Robolectric.*
import org.robolectric.Shadows.*
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import stubs.*

private val installed = ByteArrayOutputStream()

/** Keeps what is written to an install session, which Robolectric's drops. */
@Implements(PackageInstaller.Session::class)
class KeptSession : ShadowPackageInstaller.ShadowSession() {
    // Every write lands in the one shared buffer, whatever its name or offset, so the update test
    // can compare the installed bytes with the served file.
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long) = installed
}

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(shadows = [KeptSession::class])
class JobsTest {
    private val app = Application.get()
    private val config = configManager.getInstance(app)
    /**
     * Fetched once, on first use; the tests then watch this same list grow and shrink, so it must
     * be the manager's live list.
     */
    private val tunnels by lazy { await { Application.getTunnelManager().getTunnels() } }
    /**
     * Builds SettingsActivity through resume on first use and keeps its fragment manager; only
     * tests that touch settings create it.
     */
    private val settings by lazy { Robolectric.buildActivity(SettingsActivity::class.java).setup().get().supportFragmentManager }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id)!!.text.toString()

    /**
     * Makes tunnel t from a bare Interface section and asks for UP; callers rely on it being UP
     * once await returns.
     */
    private fun upTunnel() = await {
        Application.getTunnelManager().create("t", Config.parse("[Interface]".byteInputStream())).apply { setStateAsync(UP) }
    }

    /**
     * With turndown true, an expired answer also brings the tunnel down; with false, the tunnel is
     * left as it is.
     */
    private fun expired(turndown: Boolean) = await { withContext(Dispatchers.IO) { config.testLicenseExpired(turndown) } }

    /**
     * Expiry is stored in epoch seconds: 3600 means an hour ahead, and -1 means one second ago,
     * which already counts as expired.
     */
    private fun storeExpiry(secondsFromNow: Long) =
        config.sharedPreferences.edit().putLong(config.licenseExpiryKey, Instant.now().epochSecond + secondsFromNow).commit()

    @Test
    fun licenceCheckCountsFreeTimeTurnsDownAndHonoursStoredExpiry() {
        val tunnel = upTunnel()
        assertEquals(listOf(UP, false), listOf(tunnel.state, expired(true)))
        // With 899 seconds already counted, one more second of up-time is enough for the check to
        // report expiry and turn the tunnel down.
        app.getSharedPreferences("GoBackend", 0).edit().putLong("TotalTunnelUpSeconds", 899).commit()
        Thread.sleep(1001)
        assertEquals(listOf(true, DOWN), listOf(expired(true), tunnel.state))
        // While expired and with no stored expiry, a request to go up is refused.
        assertEquals(DOWN, await { tunnel.setStateAsync(UP) })
        storeExpiry(3600)
        // A stored future expiry outweighs the used-up free time.
        assertEquals(UP, await { tunnel.setStateAsync(UP) })
        storeExpiry(-1)
        // A past expiry counts as expired, but without turndown the tunnel keeps running.
        assertEquals(listOf(true, UP), listOf(expired(false), tunnel.state))
    }

    @Test
    fun anotherBackendCountsAsExpired() {
        // The kernel-module backend makes the check report expired even with an hour of licence
        // left.
        UserKnobs.setEnableKernelModule(true)
        storeExpiry(3600)
        assertTrue(expired(false))
    }

    @Test
    fun jobRegistersAndImportsTheServedTunnelsThenSettingsFetchesAgainOncePerMinute() {
        // The job is started by hand with null parameters; registration and fetch run in the
        // background, so the test waits for the two served tunnels.
        Robolectric.buildService(DauConnect::class.java).create().get().onStartJob(null)
        idleUntil { tunnels.size == 2 }
        // The stored client id must be one the stub registered. The stub holds no expiry for a new
        // client, so none is stored locally, but the licence-state broadcast still goes out.
        assertTrue(config.sharedPreferences.getString("clientId", null) in DauServer.clients)
        assertFalse(config.sharedPreferences.contains(config.licenseExpiryKey))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "LICENSE_STATE_UPDATE" })
        assertEquals(listOf("alpha", "beta"), tunnels.map { it.name })
        // toList copies the list, so deleting does not change the list being walked; the settings
        // item then has to fetch the tunnels again.
        await { tunnels.toList().forEach { it.deleteAsync() } }
        val item = (settings.fragments[0] as SettingsActivity.SettingsFragment).preferenceScreen.getPreference(1)
        item.performClick()
        idleUntil { tunnels.size == 2 }
        // A second request within a minute is refused with a toast.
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
        // The stub answers 403 to every licence request and records the key; the dialog must hide
        // its spinner and store no expiry.
        idleUntil { dialog.loadSpinner.visibility == View.INVISIBLE }
        assertEquals("KEY-1", DauServer.refusedKeys.last())
        assertFalse(config.sharedPreferences.contains(config.licenseExpiryKey))
    }

    @Test
    fun onlyANewerVersionIsAnnouncedAndInstalledOnConsent() {
        // Versions compare part by part as numbers, so 1.10 beats 1.9.9, and 1.0.0 is not ranked
        // above 1.
        assertTrue(Version("1.10") > Version("1.9.9") && Version("1.0.0") <= Version("1"))
        DauServer.updateDir = Files.createTempDirectory("updates").toFile()
        // With nothing listed, the loop must stay cancellable. It runs on a daemon thread, so a
        // hang fails the join check instead of keeping the JVM alive.
        assertFalse(thread(isDaemon = true) { runBlocking { withTimeoutOrNull(500) { monitorForUpdatesLoop() } } }.apply { join(5000) }.isAlive)
        DauServer.updateDir!!.resolve("DaoNetAU-1.0.0.apk").writeText("old")
        // With only an older file listed, null means the 500 ms timeout cut the loop off, and no
        // update is announced.
        assertEquals(null, runBlocking { withTimeoutOrNull(500) { monitorForUpdatesLoop() } })
        assertEquals(Progress.None, Updater.state.value)
        DauServer.updateDir!!.resolve("DaoNetAU-9.9.9.apk").writeText("new")
        // A newer file ends the loop by itself.
        runBlocking { monitorForUpdatesLoop() }
        idleUntil { Updater.state.value == Progress.Available("9.9.9") }
        // Consent starts the install, and the session write goes through KeptSession into
        // installed.
        UserKnobs.setUpdaterNewerVersionConsented("9.9.9")
        idleUntil { installed.toString() == "new" }
        DauServer.updateDir = null
    }

    @Test
    fun importsTunnelSwitchesItAndShowsPeers() {
        val main = buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<ViewGroup>(R.id.tunnel_list)!!
        // Clicks the add button, then answers the picker it launched with a file URI, as a user
        // choosing that file would.
        fun pick(name: String, content: String) {
            main.findViewById<View>(R.id.create_fab)!!.performClick()
            val uri = Uri.fromFile(File(main.cacheDir, name).apply { writeText(content) })
            shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        pick("gamma.conf", "[Interface]\n[Peer]\nPublicKey = pk\nPresharedKey = psk\nAllowedIPs = 0.0.0.0/0\nEndpoint = e:1\nPersistentKeepalive = 25")
        idleUntil { list.childCount == 1 }
        // Text with no section header fails to parse, so only the error toast appears and no row
        // is added.
        pick("notes.conf", "hello")
        idleUntil { ShadowToast.getTextOfLatestToast().startsWith("Cannot import") }
        val row = list.getChildAt(0)
        assertEquals(listOf(1, "gamma"), listOf(list.childCount, text(row, R.id.tunnel_name)))
        val tunnel = tunnels.single()
        row.findViewById<View>(R.id.tunnel_switch)!!.performClick()
        idleUntil { tunnel.state == UP }
        row.findViewById<View>(R.id.tunnel_switch)!!.performClick()
        idleUntil { tunnel.state == DOWN }
        row.performClick()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val peer = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals(listOf("pk", "psk", "0.0.0.0/0", "e:1", "25"), listOf(R.id.public_key_text, R.id.pre_shared_key_text,
            R.id.allowed_ips_text, R.id.endpoint_text, R.id.persistent_keepalive_text).map { text(peer, it) })
    }

    @Test
    fun kernelModuleClickSetsKnobBringsTunnelsDownAndRestarts() {
        val tunnel = upTunnel()
        // Preference 0 is the kernel-module switch; it shows only after asynchronous work, hence
        // the wait.
        val preference = (settings.fragments[0] as PreferenceFragmentCompat).preferenceScreen.getPreference(0)
        idleUntil { preference.isVisible }
        assertEquals("Use kernel module backend", preference.title)
        // The click ends the process: refuse the exit, which the preference logs.
        System.setSecurityManager(object : SecurityManager() {
            // Allowing every other permission also lets the finally block remove this manager.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException()
        })
        try {
            preference.performClick()
            idleUntil { ShadowLog.getLogsForTag("DaoNetVPN/KernelModuleEnablerPreference").isNotEmpty() }
        } finally {
            System.setSecurityManager(null)
        }
        // The click must have set the knob, brought the tunnel down and queued a restart into
        // SettingsActivity.
        assertEquals(listOf(true, DOWN, SettingsActivity::class.java.name),
            listOf(UserKnobs.enableKernelModule, tunnel.state, shadowOf(app).nextStartedActivity.component!!.className))
    }

    @Test
    fun tvImportsTogglesAndDeletes() {
        // The file must exist on external storage before the activity's browser lists it.
        Environment.getExternalStorageDirectory().resolve("confs").apply { mkdirs() }.resolve("one.conf").writeText("[Interface]")
        val activity = buildActivity(TvMainActivity::class.java).setup().get()
        // findViewsWithText matches case-insensitive substrings, so the exact-text filter picks
        // the right view; its parent is the clickable row.
        fun row(text: String) = ArrayList<View>().also { activity.findViewById<View>(R.id.list)!!.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
            .firstOrNull { (it as TextView).text == text }?.parent as View?
        fun click(text: String) = idleUntil { row(text)?.performClick() == true }

        activity.findViewById<View>(R.id.import_button)!!.performClick()
        // Opens the confs folder, picks one.conf, then clicks the imported tunnel's row to bring
        // it up.
        click("confs")
        click("one.conf")
        click("one")
        idleUntil { tunnels.single().state == UP }
        activity.findViewById<View>(R.id.delete_button)!!.performClick()
        idleUntil { row("Delete") != null }
        // In delete mode, clicking a tunnel's row removes it.
        click("one")
        idleUntil { row("one") == null }
    }
}
