package com.wireguard.android.fragment

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.google.android.material.textfield.TextInputLayout

class InputLayoutTextWatcher(val activateButton: View) : TextWatcher
{
    override fun beforeTextChanged(sequence: CharSequence?, p1: Int, p2: Int, p3: Int) { }
    override fun onTextChanged(sequence: CharSequence?, p1: Int, p2: Int, p3: Int) { }
    override fun afterTextChanged(editable: Editable?) {
        // The view must be a TextInputLayout, or this cast throws on every edit.
        val inputLayout = activateButton as TextInputLayout

        // The label change is animated, except while saved state is being restored.
        inputLayout.updateLabelState(!inputLayout.restoringSavedState, false)

        if (inputLayout.counterEnabled) { inputLayout.updateCounter(editable) }

        if (inputLayout.placeholderEnabled) { inputLayout.updatePlaceholderText(editable) }
    }
}
