package com.wireguard.android.fragment

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button

class ActivateButtonTextWatcher(val activateButton: View) : TextWatcher
{
    override fun beforeTextChanged(sequence: CharSequence?, p1: Int, p2: Int, p3: Int) { }
    // Enabled only while the text has a non-whitespace character; a view that isn't a Button makes
    // the cast throw.
    override fun onTextChanged(sequence: CharSequence?, p1: Int, p2: Int, p3: Int) { (activateButton as Button).isEnabled = (sequence.isNullOrBlank() == false) }
    override fun afterTextChanged(editable: Editable?) { }
}
