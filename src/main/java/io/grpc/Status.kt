package io.grpc

import android.widget.*

object Status {
    @JvmStatic
    fun setText(view: TextView, text: CharSequence?) { view.text = text }
}
