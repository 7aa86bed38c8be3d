/*
 * Reads private TextInputLayout flags and invokes its private methods through reflection. A member
 * missing from the library version in use makes the lookup throw.
 */
package com.wireguard.android.fragment

import android.text.*
import com.google.android.material.textfield.*

// Hidden in TextInputLayout: reached by reflection.
private fun TextInputLayout.flag(name: String) =
    TextInputLayout::class.java.getDeclaredField(name).apply { isAccessible = true }.getBoolean(this)

/**
 * Matches by name and argument count only and takes the first match; invoke unboxes the boxed Int
 * arguments.
 */
private fun TextInputLayout.call(name: String, vararg args: Any) = TextInputLayout::class.java.declaredMethods
    .first { it.name == name && it.parameterCount == args.size }.apply { isAccessible = true }.invoke(this, *args)

val TextInputLayout.restoringSavedState get() = flag("restoringSavedState")
val TextInputLayout.counterEnabled get() = isCounterEnabled
val TextInputLayout.placeholderEnabled get() = flag("placeholderEnabled")
fun TextInputLayout.updateLabelState(animate: Boolean, force: Boolean) { call("updateLabelState", animate, force) }
/**
 * A null text counts as length 0.
 */
fun TextInputLayout.updateCounter(text: Editable?) { call("updateCounter", text?.length ?: 0) }
fun TextInputLayout.updatePlaceholderText(text: Editable?) { call("updatePlaceholderText", text?.length ?: 0) }
