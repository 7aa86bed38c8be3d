package com.wireguard.android.activity

import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daonet.au.R
import com.wireguard.android.Application
import com.wireguard.android.await
import com.wireguard.android.backend.Tunnel.State.UP
import com.wireguard.android.idleUntil
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TvMainActivityTest {
    @Test
    fun importsTogglesAndDeletes() {
        File(Environment.getExternalStorageDirectory(), "confs").apply { mkdirs() }.resolve("one.conf")
            .writeText("[Interface]\nPrivateKey = a\n")
        val tunnels = await { Application.getTunnelManager().getTunnels() }
        val activity = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)!!
        fun row(text: String) = (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }
            .firstOrNull { r -> (0 until r.childCount).any { (r.getChildAt(it) as TextView).text == text } }
        fun click(text: String) = idleUntil { row(text) != null }.also { row(text)!!.performClick() }

        activity.findViewById<View>(R.id.import_button)!!.performClick()
        click("confs")
        click("one.conf")
        click("one")
        idleUntil { tunnels.single().state == UP }
        activity.findViewById<View>(R.id.delete_button)!!.performClick()
        idleUntil { row("one")!!.findViewById<View>(R.id.tunnel_delete)!!.isShown }
        click("one")
        idleUntil { tunnels.isEmpty() && row("one") == null }
    }
}
