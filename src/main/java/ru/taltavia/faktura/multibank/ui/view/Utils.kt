/*
 * Replaces every digit outside the last four positions with '*' and keeps other characters, e.g.
 * "1234 5678" becomes "**** 5678".
 */
package ru.taltavia.faktura.multibank.ui.view

fun maskNumberExceptLastFourDigit(number: String): String {
    val cs = CharArray(number.length)
    for (i in cs.indices) {
        if (Character.isDigit(number[i]) && i < cs.size - 4) {
            cs[i] = '*'
        } else {
            cs[i] = number[i]
        }
    }
    return String(cs)
}
