/*
 * Extension that builds a TextWatcher from up to three lambdas, each defaulting to a no-op,
 * attaches it to the EditText and returns it.
 */
package ru.taltavia.faktura.multibank.ext

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Callers can pass only the callbacks they need by name, e.g. addTextWatcher(afterTextChanged = {
 * ... }).
 */
fun EditText.addTextWatcher(
        afterTextChanged: (Editable?) -> Unit = {},
        beforeTextChanged: (CharSequence?, Int, Int, Int) -> Unit = { _, _, _, _ -> },
        onTextChanged: (CharSequence?, Int, Int, Int) -> Unit = { _, _, _, _ -> }
): TextWatcher {
    val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) = afterTextChanged(s)
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            beforeTextChanged(s, start, count, after)
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            onTextChanged(s, start, before, count)
        }
    }
    addTextChangedListener(textWatcher)
    // The watcher is returned so the caller can later hand it to removeTextChangedListener.
    return textWatcher
}
