package com.wireguard.android.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * A switch whose user change goes to [onBeforeCheckedChangeListener] instead of toggling it; the
 * switch then shows what [setCheckedInternal] is given.
 */
class ToggleSwitch(context: Context, attrs: AttributeSet?) : SwitchMaterial(context, attrs) {
    var onBeforeCheckedChangeListener: OnCheckedChangeListener? = null

    override fun setChecked(checked: Boolean) {
        val listener = onBeforeCheckedChangeListener
        if (listener == null) super.setChecked(checked)
        else if (checked != isChecked) listener.onCheckedChanged(this, checked)
    }

    fun setCheckedInternal(checked: Boolean) = super.setChecked(checked)
}
