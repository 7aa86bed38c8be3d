/*
 * Walks a preference's context through ContextWrapper base contexts up to its hosting
 * FragmentActivity, so a preference can launch coroutines in that activity's lifecycle scope.
 */
package com.wireguard.android.util

import android.content.*
import androidx.fragment.app.*
import androidx.lifecycle.*
import androidx.preference.*

val Preference.activity: FragmentActivity
    get() {
        var context = context
        while (context !is FragmentActivity) context = (context as ContextWrapper).baseContext
        return context
    }

val Preference.lifecycleScope get() = activity.lifecycleScope
