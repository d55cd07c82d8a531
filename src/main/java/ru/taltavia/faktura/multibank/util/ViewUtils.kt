/*
 * Extension helpers that show or hide views. setTextIfItIs hides a TextView for null or empty
 * text, and otherwise shows it with that text.
 */
package ru.taltavia.faktura.multibank.util

import android.text.TextUtils
import android.view.View
import android.widget.TextView

fun TextView.setTextIfItIs(text: String?) {
    if (text == null || TextUtils.isEmpty(text)) {
        setVisibility(false)
        return
    }
    setVisibility(true)
    setText(text)
}

/**
 * A null receiver is ignored. When hidden, the view is GONE by default, or INVISIBLE, which keeps
 * its space, when isElseGone is false.
 */
fun View?.setVisibility(isVisibility: Boolean, isElseGone: Boolean = true) {
    if (this == null) return
    visibility = if (isVisibility) {
        View.VISIBLE
    } else if (isElseGone) {
        View.GONE
    } else {
        View.INVISIBLE
    }
}
