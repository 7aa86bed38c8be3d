/*
 * Wraps an action as a plain function that just runs it.
 */
package com.wireguard.android.util

class RunOnUiThreadAction(private val action: () -> Unit) : () -> Unit {
    override fun invoke() {
        action()
    }
}
