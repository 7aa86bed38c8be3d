package com.wireguard.android

import android.os.*
import kotlinx.coroutines.*
import org.robolectric.Shadows.*

/** Runs block in the application scope and idles the main looper until it completes. */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> await(block: suspend CoroutineScope.() -> T): T {
    val deferred = Application.getApplicationScope().async(block = block)
    idleUntil { deferred.isCompleted }
    return deferred.getCompleted()
}

/** Idles the main looper until condition holds, for at most ten seconds. */
fun idleUntil(condition: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}
