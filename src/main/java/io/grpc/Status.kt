package io.grpc

import android.widget.TextView

/** The bindings' text setter. */
object Status {
    @JvmStatic
    fun setText(view: TextView, text: CharSequence?) { view.text = text }
}
