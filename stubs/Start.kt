/*
 * The start: the system's part of running the app, with Robolectric as its host. HostApp (the
 * robolectric.properties application) has already started the DAU stand-in, pointed the setting at
 * it, installed the key-store stand-in and set an ANDROID_ID, and the app's own onCreate has run.
 * This runs the job the app scheduled, launches the chosen launcher activity (-Dscreen=main, tv or
 * settings), saves a screenshot to target/<screen>.png and prints the texts the screen shows.
 * It is not a test: the test command doesn't run it.
 */
package stubs

import android.app.job.JobScheduler
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.wireguard.android.Application
import com.wireguard.android.activity.MainActivity
import com.wireguard.android.activity.SettingsActivity
import com.wireguard.android.activity.TvMainActivity
import com.wireguard.android.configStore.configManager
import com.wireguard.android.idleUntil
import com.wireguard.android.services.DauConnect
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = Application.get()
        val job = shadowOf(app.getSystemService(JobScheduler::class.java)).getPendingJob(Application.DAU_CONNECT_JOB_ID)!!
        println("Running the scheduled job ${job.service.className}")
        Robolectric.buildService(DauConnect::class.java).create().get().onStartJob(null)
        val prefs = configManager.getInstance(app).sharedPreferences
        idleUntil { prefs.getBoolean("isTunnelRequested", false) }
        val screen = System.getProperty("screen", "main")
        val activity = Robolectric.buildActivity(
            when (screen) {
                "tv" -> TvMainActivity::class.java
                "settings" -> SettingsActivity::class.java
                else -> MainActivity::class.java
            }
        ).setup().get()
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/$screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/$screen.png\nThe screen shows:")
        printTexts(root)
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
