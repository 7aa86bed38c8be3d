/*
 * await runs a coroutine in the application scope and idles the main looper until it ends;
 * idleUntil idles and polls up to 1000 times, 10 ms apart.
 */
package com.wireguard.android

import android.os.*
import kotlinx.coroutines.*
import org.robolectric.Shadows.*

@OptIn(ExperimentalCoroutinesApi::class)
fun <T> await(block: suspend CoroutineScope.() -> T): T =
    Application.getApplicationScope().async(block = block).run { idleUntil { isCompleted }; getCompleted() }

fun idleUntil(condition: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}
