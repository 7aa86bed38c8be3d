/*
 * When the stored release version is newer than the running version, this starts a coroutine in
 * the updater scope that downloads and applies the update, with its errors wrapped.
 */
package com.wireguard.android.updater

import com.wireguard.android.updater.Updater.CURRENT_VERSION
import com.wireguard.android.updater.Updater.Version
import com.wireguard.android.updater.Updater.downloadAndUpdateWrapErrors
import com.wireguard.android.updater.Updater.updaterScope
import kotlinx.coroutines.launch

internal fun monitorForUpdatesLaunch(storedReleaseVersion: String?) {
    /** Download and apply a stored newer version */
    if (storedReleaseVersion != null && Version(storedReleaseVersion) > CURRENT_VERSION) {
        updaterScope.launch {
            downloadAndUpdateWrapErrors()
        }
    }
}
