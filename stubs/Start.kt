/*
 * The start, under Robolectric: HostApp has done the system's part and the app's onCreate has run.
 * This runs the job the app scheduled, launches the activity -Dscreen names (MainActivity by
 * default), saves a screenshot to target/<screen>.png and prints the texts it shows. Not a test.
 */
package stubs

import android.app.*
import android.app.job.*
import android.graphics.*
import android.view.*
import android.widget.*
import com.wireguard.android.*
import com.wireguard.android.configStore.*
import com.wireguard.android.services.*
import java.io.*
import org.junit.*
import org.junit.runner.*
import org.robolectric.*
import org.robolectric.Shadows.*
import org.robolectric.annotation.*

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = Application.get()
        shadowOf(app.getSystemService(JobScheduler::class.java)).getPendingJob(Application.DAU_CONNECT_JOB_ID)!!
        Robolectric.buildService(DauConnect::class.java).create().get().onStartJob(null)
        idleUntil { configManager.getInstance(app).sharedPreferences.getBoolean("isTunnelRequested", false) }
        val screen = System.getProperty("screen", "MainActivity")
        val activity = Class.forName("com.wireguard.android.activity.$screen") as Class<Activity>
        val root = Robolectric.buildActivity(activity).setup().get().window.decorView
        var settled = 0
        idleUntil { ++settled == 100 }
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
