/*
 * Ties the enabled state of the given view to the text of whatever field this watcher is added to,
 * re-checking it on every change.
 */
package com.wireguard.android.fragment

import android.text.Editable
import android.text.TextWatcher
import android.view.View

class ActivateButtonTextWatcher(val activateButton: View) : TextWatcher
{
    // Nothing needs doing before a change, since the check uses the full new text.
    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) { }
    // Enabled only while the text has a non-whitespace character.
    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) { activateButton.isEnabled = !sequence.isNullOrBlank() }
    override fun afterTextChanged(editable: Editable?) { }
}
