package com.tornevel.rescue.extension

import android.widget.EditText

import com.google.android.material.textfield.TextInputLayout

// Function and property forms of EditTextExtension's members; they live in their own file because
// the same JVM names there would clash.

fun TextInputLayout.setErrorText(text: CharSequence?) {
    // Only delegates; EditTextExtension holds the behaviour.
    errorText = text
}

/**
 * Read anew from the field on every access.
 */
val EditText.textValue: String
    get() = getTextValue()
