/*
 * Callback through which a card search hands its chosen card, or null, back to the host.
 */
package ru.taltavia.faktura.multibank.api.datadroid.listener

import ru.taltavia.faktura.multibank.model.Card

interface SearchBonusCardHost {
    fun endSearchCard(selectCard: Card?)
}
