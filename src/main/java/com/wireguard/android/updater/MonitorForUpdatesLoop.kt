package com.wireguard.android.updater

import android.util.Log
import com.wireguard.android.updater.Updater.CURRENT_VERSION
import com.wireguard.android.updater.Updater.Version
import com.wireguard.android.updater.Updater.checkForUpdates
import com.wireguard.android.util.UserKnobs
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Polls until a version above CURRENT_VERSION is found and stored. A newer version stored earlier
 * skips polling entirely.
 */
internal suspend fun monitorForUpdatesLoop() {
    // Don't check for updates if we've already found one
    if (UserKnobs.updaterNewerVersionSeen.firstOrNull()?.let { Version(it) > CURRENT_VERSION } == true)
        return

    var waitTime = 15
    while (true) {
        try {
            // Check for updates...
            val version = checkForUpdates()?.version ?: CURRENT_VERSION

            // until one is available, then store and halt this loop
            if (version > CURRENT_VERSION) {
                Log.i("DaoNetVPN/Updater", "Update available: $version")
                // Stored so that later runs return at the first check instead of polling again.
                UserKnobs.setUpdaterNewerVersionSeen(version.toString())
                break
            }
        } catch (ignored: Throwable) {
        }
        // Wait 15 minutes after the first attempt, 45 minutes after each later one
        delay(waitTime.toDuration(DurationUnit.MINUTES))
        waitTime = 45
    }
}
