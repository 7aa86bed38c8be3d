package com.wireguard.android.activity

import android.app.*
import android.content.*
import android.net.*
import android.os.*
import android.view.*
import android.widget.*
import androidx.preference.*
import com.daonet.au.R
import com.wireguard.android.*
import com.wireguard.android.backend.*
import com.wireguard.android.backend.Tunnel.State.*
import com.wireguard.android.util.*
import com.wireguard.config.*
import java.io.*
import java.security.*
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.*
import org.robolectric.Robolectric.*
import org.robolectric.*
import org.robolectric.Shadows.*
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun importsTunnelSwitchesItAndShowsPeers() {
        val main = buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<ViewGroup>(R.id.tunnel_list)!!
        fun pick(name: String, content: String) {
            main.findViewById<View>(R.id.create_fab)!!.performClick()
            val uri = Uri.fromFile(File(main.cacheDir, name).apply { writeText(content) })
            shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        pick("gamma.conf", "[Interface]\n[Peer]\nPublicKey = pk\nPresharedKey = psk\nAllowedIPs = 0.0.0.0/0\nEndpoint = e:1\nPersistentKeepalive = 25")
        idleUntil { list.childCount == 1 }
        pick("notes.conf", "hello")
        idleUntil { ShadowToast.getTextOfLatestToast().startsWith("Cannot import") }
        val row = list.getChildAt(0)
        assertEquals(listOf(1, "gamma"), listOf(list.childCount, text(row, R.id.tunnel_name)))
        val tunnel = await { Application.getTunnelManager().getTunnels() }.single()
        row.findViewById<View>(R.id.tunnel_switch)!!.performClick()
        idleUntil { tunnel.state == UP }
        assertSame(tunnel, (await { Application.getBackend() } as GoBackend).currentTunnel)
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
        val tunnel = await { Application.getTunnelManager().create("a", Config.parse("[Interface]".byteInputStream())) }
        await { tunnel.setStateAsync(UP) }
        val settings = buildActivity(SettingsActivity::class.java).setup().get()
        val preference = (settings.supportFragmentManager.fragments[0] as PreferenceFragmentCompat).preferenceScreen.getPreference(0)
        idleUntil { preference.isVisible }
        assertEquals("Use kernel module backend", preference.title)
        // The click ends the process after starting SettingsActivity: refuse the exit, which the preference logs.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException()
        })
        try {
            preference.performClick()
            idleUntil { ShadowLog.getLogsForTag("DaoNetVPN/KernelModuleEnablerPreference").isNotEmpty() }
        } finally {
            System.setSecurityManager(null)
        }
        assertEquals(listOf(true, DOWN, SettingsActivity::class.java.name),
            listOf(UserKnobs.enableKernelModule, tunnel.state, shadowOf(Application.get()).nextStartedActivity.component!!.className))
    }

    @Test
    fun tvImportsTogglesAndDeletes() {
        Environment.getExternalStorageDirectory().resolve("confs").apply { mkdirs() }.resolve("one.conf").writeText("[Interface]")
        val activity = buildActivity(TvMainActivity::class.java).setup().get()
        fun row(text: String) = ArrayList<View>().also { activity.findViewById<View>(R.id.list)!!.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
            .firstOrNull { (it as TextView).text == text }?.parent as View?
        fun click(text: String) = idleUntil { row(text)?.performClick() == true }

        activity.findViewById<View>(R.id.import_button)!!.performClick()
        click("confs")
        click("one.conf")
        click("one")
        idleUntil { (row("one") as Checkable).isChecked }
        activity.findViewById<View>(R.id.delete_button)!!.performClick()
        idleUntil { row("Delete") != null }
        click("one")
        idleUntil { row("one") == null }
    }
}
