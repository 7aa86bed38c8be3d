package com.wireguard.android.activity

import android.os.Environment
import android.view.View
import android.widget.Checkable
import android.widget.TextView
import com.daonet.au.R
import com.wireguard.android.idleUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TvMainActivityTest {
    @Test
    fun importsTogglesAndDeletes() {
        Environment.getExternalStorageDirectory().resolve("confs").apply { mkdirs() }.resolve("one.conf").writeText("[Interface]")
        val activity = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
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
