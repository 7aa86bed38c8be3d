/*
 * Refreshes a TextInputLayout after each edit of its text: first the floating label, then the
 * counter and the placeholder, each of the last two only while it is enabled.
 */
package com.wireguard.android.fragment

import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.textfield.TextInputLayout

class InputLayoutTextWatcher(val inputLayout: TextInputLayout) : TextWatcher
{
    // Only the finished text matters, so both earlier callbacks do nothing.
    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) { }
    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) { }
    override fun afterTextChanged(editable: Editable?) {
        // The label change is animated, except while saved state is being restored.
        inputLayout.updateLabelState(!inputLayout.restoringSavedState, false)

        // The edited text is passed on so the counter and placeholder reflect it.
        if (inputLayout.counterEnabled) { inputLayout.updateCounter(editable) }

        if (inputLayout.placeholderEnabled) { inputLayout.updatePlaceholderText(editable) }
    }
}
