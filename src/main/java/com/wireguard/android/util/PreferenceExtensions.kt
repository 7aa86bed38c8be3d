package com.wireguard.android.util

import android.content.ContextWrapper
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference

/** The activity that shows this preference. */
val Preference.activity: FragmentActivity
    get() {
        var context = context
        while (context !is FragmentActivity) context = (context as ContextWrapper).baseContext
        return context
    }

val Preference.lifecycleScope get() = activity.lifecycleScope
