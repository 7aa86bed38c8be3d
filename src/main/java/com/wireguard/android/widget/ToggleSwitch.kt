package com.wireguard.android.widget

import android.content.*
import android.util.*
import com.google.android.material.switchmaterial.*

/** A switch whose user change goes to [onBeforeCheckedChangeListener]; it shows what [setCheckedInternal] is given. */
class ToggleSwitch(context: Context, attrs: AttributeSet?) : SwitchMaterial(context, attrs) {
    var onBeforeCheckedChangeListener: ((Boolean) -> Unit)? = null

    override fun setChecked(checked: Boolean) {
        val listener = onBeforeCheckedChangeListener
        if (listener == null) super.setChecked(checked)
        else if (checked != isChecked) listener(checked)
    }

    fun setCheckedInternal(checked: Boolean) = super.setChecked(checked)
}
