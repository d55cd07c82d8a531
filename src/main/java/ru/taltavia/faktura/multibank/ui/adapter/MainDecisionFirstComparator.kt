package ru.taltavia.faktura.multibank.ui.adapter

import kotlin.comparisons.compareValues

import ru.taltavia.faktura.multibank.model.creditvariants.CreditVariantTO

/**
 * Компаратор для сравнения MainDecision у вариантов в списке предодобренных кредитов.
 */
class MainDecisionFirstComparator<T> : java.util.Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val d1 = (o1 as CreditVariantTO).mainDecision
        val d2 = (o2 as CreditVariantTO).mainDecision
        return compareValues(!(d1 == true), !(d2 == true))
    }
}
