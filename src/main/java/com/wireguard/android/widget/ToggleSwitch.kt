/*
 * Makes the switch ask before it moves: while a before-change listener is set, setChecked only
 * passes on requests that differ from the shown state and leaves the view alone.
 */
package com.wireguard.android.widget

import android.content.*
import android.util.*
import com.google.android.material.switchmaterial.*

/** A user's change goes to [onBeforeCheckedChangeListener]; it shows what [setCheckedInternal] gives. */
class ToggleSwitch(context: Context, attrs: AttributeSet?) : SwitchMaterial(context, attrs) {
    var onBeforeCheckedChangeListener: ((Boolean) -> Unit)? = null

    override fun setChecked(checked: Boolean) {
        onBeforeCheckedChangeListener?.let { if (checked != isChecked) it(checked) } ?: super.setChecked(checked)
    }

    fun setCheckedInternal(checked: Boolean) = super.setChecked(checked)
}
