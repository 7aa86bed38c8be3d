/*
 * Calls the callback with the request's context and whatever dsrContent holds at call time.
 */
package com.wireguard.android.util

import android.content.Context

class ExecuteCallback(private val callback: (Context, String?) -> Unit, private val request: DauSecureRequest) : () -> Unit {
    override fun invoke() {
        callback(request.context, request.dsrContent)
    }
}
