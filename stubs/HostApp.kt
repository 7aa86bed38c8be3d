// Stand-in for the system's part of a process start, done before the app's own onCreate.
package stubs

import android.provider.*
import androidx.preference.*
import com.wireguard.android.configStore.*
import java.security.*

class HostApp : com.wireguard.android.Application() {
    override fun onCreate() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("dau_server", "127.0.0.1:${DauServer.port}").apply()
        Security.addProvider(AndroidKeyStore())
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "5ca1ab1e0ddba11")
        configManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        super.onCreate()
    }
}
