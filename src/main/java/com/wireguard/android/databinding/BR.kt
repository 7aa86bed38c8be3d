/*
 * Distinct variable and property ids that the bindings match in setVariable and
 * notifyPropertyChanged.
 */
package com.wireguard.android.databinding

object BR {
    const val config = 1
    const val isDeleting = 3
    const val isFocused = 4
    const val item = 5
    const val state = 8
    const val file = 18
    const val key = 19
}
