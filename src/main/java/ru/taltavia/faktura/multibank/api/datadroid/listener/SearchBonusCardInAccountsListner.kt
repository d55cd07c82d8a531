/*
 * Picks one card whose bonus categories can be changed from a request result and passes it to the
 * host fragment. The AccountsInfo is read from the result bundle, its accounts are sorted newest
 * first, and the first qualifying card in account, limit, card order is sent to endSearchCard. If
 * no card qualifies, null is sent.
 */
package ru.taltavia.faktura.multibank.api.datadroid.listener

import android.os.Bundle
import android.os.Parcelable

import ru.taltavia.faktura.multibank.model.AccountsInfo
import ru.taltavia.faktura.multibank.model.Card
import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment
import ru.taltavia.faktura.multibank.util.TimeUtils

/**
 * Выполняет поиск карты с возможностью изменить выбор категорий бонусов
 */
class SearchBonusCardInAccountsListner(hostFragment: SearchBonusCardHost) : InsteadOfContentRequestListener<DataDroidFragment>(
        hostFragment as DataDroidFragment, null) {

    override fun setBundle(resultData: Bundle?) {
        // Nothing happens, and no callback is made, unless the fragment also implements
        // SearchBonusCardHost.
        if (fragment is SearchBonusCardHost) {
            val info = resultData!!
                    .getParcelable<Parcelable>("com.ftc.faktura.extra.productResponse") as AccountsInfo?
            val accounts = info!!.accounts
            var card: Card? = null
            //отсортируем счета по дате открытия, новые первыми
            if (accounts!!.size > 1) {
                // An open date that fails to parse gives a null key, and sortByDescending places
                // those accounts last.
                accounts.sortByDescending { TimeUtils.parseDateFromServer(it.openDate)?.time }
            }
            for (account in accounts) {
                for (limit in account.limits) {
                    for (c in limit.cards) {
                        //Фильтруем доступность изменения категории бонусов
                        if (c.canChooseBonusCategories() && card == null) {
                            card = c
                        }
                    }
                }
            }

            (fragment as SearchBonusCardHost).endSearchCard(card)
        }
    }

}
