/*
 * Small EditText and TextInputLayout helpers for cursor placement, error display and trimmed text.
 */
package com.tornevel.rescue.extension

import android.text.Selection
import android.text.Spannable
import android.widget.EditText

import com.google.android.material.textfield.TextInputLayout

fun EditText.setCursorLocationEnd() {
    if (text is Spannable) {
        Selection.setSelection(text, text.length)
    }
}

var TextInputLayout.errorText: CharSequence?
    get() = error
    set(value) {
        // A null value also disables the error display, and a non-null value enables it.
        isErrorEnabled = value != null
        error = value
    }

fun EditText.getTextValue(): String {
    return text.toString().trim()
}
