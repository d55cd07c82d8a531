/*
 * Host contract supplying accountNumber and panTail to a card search and receiving its result.
 */
package ru.taltavia.faktura.multibank.api.datadroid.listener

import ru.taltavia.faktura.multibank.model.Card

interface SearchCardHost {
    val accountNumber: String?

    val panTail: String?

    fun endSearchCard(selectCard: Card?)
}
