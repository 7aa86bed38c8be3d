package com.wireguard.android.updater

import com.wireguard.android.updater.Updater.CURRENT_VERSION
import com.wireguard.android.updater.Updater.Version
import com.wireguard.android.util.UserKnobs
import kotlinx.coroutines.flow.firstOrNull

internal suspend fun monitorForUpdatesAvailable(storedReleaseVersion: String?) {
    /** Ensure a version was actually seen */
    if (storedReleaseVersion == null || Version(storedReleaseVersion) <= CURRENT_VERSION)
        return

    /** Only announce if no newer version has been consented to */
    if (UserKnobs.updaterNewerVersionConsented.firstOrNull()?.let { Version(it) <= CURRENT_VERSION } != false)
        Updater.emitProgress(Updater.Progress.Available(storedReleaseVersion), false)
}
