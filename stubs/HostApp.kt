/*
 * Stand-in for the system's part of a start (the robolectric.properties application): runs the DAU
 * stand-in and points the setting at it, installs the key-store stand-in, sets an ANDROID_ID and
 * clears the configManager singleton as a fresh process would have it; then the app's onCreate runs.
 */
package stubs

import android.provider.Settings
import androidx.preference.PreferenceManager
import com.wireguard.android.configStore.configManager
import java.security.Security

class HostApp : com.wireguard.android.Application() {
    override fun onCreate() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("dau_server", "127.0.0.1:${DauServer.port}").commit()
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStore())
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "5ca1ab1e0ddba11")
        configManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        super.onCreate()
    }
}
