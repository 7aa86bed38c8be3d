package com.wireguard.android.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import com.daonet.au.R
import com.wireguard.android.Application
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.android.util.UserKnobs
import com.wireguard.android.widget.ToggleSwitch
import com.wireguard.config.Config
import java.io.File
import java.security.Permission
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhoneScreensTest {
    private val conf = "[Interface]\n[Peer]\nPublicKey = pk\nPresharedKey = psk\nAllowedIPs = 0.0.0.0/0\n" +
        "Endpoint = 192.0.2.1:51820\nPersistentKeepalive = 25\n"

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> await(block: suspend () -> T): T {
        val d = Application.getApplicationScope().async { block() }
        idleUntil { d.isCompleted }
        return d.getCompleted()
    }

    private fun idleUntil(cond: () -> Boolean) {
        repeat(500) { if (cond()) return; shadowOf(getMainLooper()).idle(); Thread.sleep(10) }
        assertTrue(cond())
    }

    private fun tunnel(name: String) = await { Application.getTunnelManager().create(name, Config.parse(conf.byteInputStream())) }

    private fun rows(a: Activity) = a.findViewById<RecyclerView>(R.id.tunnel_list)!!.run { (0 until childCount).map { getChildAt(it) } }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun listSwitchesTunnelsAndShowsPeers() {
        val alpha = tunnel("alpha")
        tunnel("beta")
        val a = buildActivity(MainActivity::class.java).setup().get()
        idleUntil { rows(a).size == 2 }
        assertEquals(listOf("alpha", "beta"), rows(a).map { text(it, R.id.tunnel_name) })
        val switch = rows(a)[0].findViewById<ToggleSwitch>(R.id.tunnel_switch)!!
        switch.performClick()
        idleUntil { switch.isChecked }
        assertSame(alpha, (await { Application.getBackend() } as GoBackend).currentTunnel)
        switch.performClick()
        idleUntil { !switch.isChecked }
        assertEquals(Tunnel.State.DOWN, alpha.state)
        rows(a)[0].performClick()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        assertEquals(listOf("pk", "psk", "0.0.0.0/0", "192.0.2.1:51820", "25"),
            listOf(R.id.public_key_text, R.id.pre_shared_key_text, R.id.allowed_ips_text, R.id.endpoint_text, R.id.persistent_keepalive_text)
                .map { text(ShadowDialog.getLatestDialog().window!!.decorView, it) })
    }

    @Test
    fun fabImportsConfAndRefusesOtherFiles() {
        val a = buildActivity(MainActivity::class.java).setup().get()
        fun pick(name: String, content: String) {
            a.findViewById<View>(R.id.create_fab)!!.performClick()
            val uri = Uri.fromFile(File(a.cacheDir, name).apply { writeText(content) })
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        pick("gamma.conf", conf)
        idleUntil { rows(a).size == 1 }
        assertEquals("gamma", text(rows(a)[0], R.id.tunnel_name))
        pick("notes.conf", "hello")
        idleUntil { ShadowToast.getTextOfLatestToast().startsWith("Cannot import") }
        assertEquals(1, rows(a).size)
    }

    private fun kernelModulePreference() = buildActivity(SettingsActivity::class.java).setup().get().supportFragmentManager
        .fragments.filterIsInstance<PreferenceFragmentCompat>()[0].preferenceScreen.getPreference(0).also { idleUntil { it.isVisible } }

    @Test
    fun kernelModuleClickSetsKnobBringsTunnelsDownAndRestarts() {
        val alpha = tunnel("alpha")
        await { alpha.setStateAsync(Tunnel.State.UP) }
        val p = kernelModulePreference()
        assertEquals("Use kernel module backend", p.title)
        val manager = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException()
        })
        try {
            p.performClick()
            idleUntil { ShadowLog.getLogsForTag("DaoNetVPN/KernelModuleEnablerPreference").isNotEmpty() }
        } finally {
            System.setSecurityManager(manager)
        }
        assertTrue(UserKnobs.enableKernelModule)
        assertEquals(Tunnel.State.DOWN, alpha.state)
        assertEquals(SettingsActivity::class.java.name, shadowOf(Application.get()).nextStartedActivity.component!!.className)
        assertFalse(p.isEnabled)
    }

    @Test
    fun kernelModuleTitleFollowsBackendInUse() {
        UserKnobs.setEnableKernelModule(true)
        assertEquals("Use userspace backend", kernelModulePreference().title)
    }
}
