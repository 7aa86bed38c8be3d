/*
 * Holds the DSR type enum and reads the DAU server address from the default shared preferences,
 * with a fixed fallback when the setting is unset.
 */
package com.wireguard.android.configStore

import android.content.*
import androidx.preference.*

class Constants {
    companion object {
        enum class DsrType { TUNNEL_FETCH }

        /** host:port of the DAU server, from the "dau_server" setting. */
        fun dauServer(context: Context) =
            PreferenceManager.getDefaultSharedPreferences(context).getString("dau_server", "203.0.113.10:51080")!!
    }
}
