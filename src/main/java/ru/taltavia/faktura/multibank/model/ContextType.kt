/*
 * Enumerates two context kinds with no extra data or behavior.
 */
package ru.taltavia.faktura.multibank.model

enum class ContextType {
    CARD_REPLENISH, CURRENCY_EXCHANGE
}
