package ru.taltavia.faktura.multibank.api.datadroid.listener

import android.os.Bundle
import android.os.Parcelable

import ru.taltavia.faktura.multibank.model.Account
import ru.taltavia.faktura.multibank.model.AccountsInfo
import ru.taltavia.faktura.multibank.model.Card
import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment
import ru.taltavia.faktura.multibank.util.TimeUtils

class SearchCardInAccountsListener(hostFragment: SearchCardHost) : InsteadOfContentRequestListener<DataDroidFragment>(
        hostFragment as DataDroidFragment, null) {

    override fun setBundle(resultData: Bundle?) {
        if (fragment is SearchCardHost) {
            val info = resultData!!
                    .getParcelable<Parcelable>("com.ftc.faktura.extra.productResponse") as AccountsInfo?
            val frg = fragment as SearchCardHost
            val card = getCard(frg.accountNumber, frg.panTail, info!!.accounts)
            frg.endSearchCard(card)
        }
    }

    /**
     * Поиск выбранной карты во всем списке счетов
     *
     * @param account номер выбранного счета
     * @param pan     последние 4 цифры карты
     * @param info    список счетов с картами
     * @return карта
     */
    private fun getCard(account: String?, pan: String?, info: ArrayList<Account>?): Card? {
        //Если были данные задающие конкретную карту для поиска
        val card: Card? = if (account != WITHOUT_DATA && pan != WITHOUT_DATA) {
            searchCardWithData(account, pan, info)
        } else {
            searchCardWithOutData(info)
        }
        return card
    }

    private fun searchCardWithData(account: String?, pan: String?, info: ArrayList<Account>?): Card? {
        var card: Card? = null
        for (acc in info!!) {
            if (acc.getNumber() == account) {
                for (lim in acc.limits) {
                    for (c in lim.cards) {
                        if (c.last4Pan == pan) {
                            card = c
                        }
                    }
                }
            }
        }
        return card
    }

    private fun searchCardWithOutData(info: ArrayList<Account>?): Card? {
        var card: Card? = null
        if (info != null) {
            //отсортируем счета по дате открытия, новые первыми
            if (info.size > 1) {
                info.sortByDescending { TimeUtils.parseDateFromServer(it.openDate)?.time }
            }
            //Фильтруем открытые счета
            info.filter { !it.isClose }.forEach { acc ->
                acc.limits.forEach { lim ->
                    lim.cards.forEach { c ->
                        //Фильтруем доступность изменения пин-кода
                        if (c.isChangePinEnabledByRequestOrUrl() && card == null) {
                            card = c
                        }
                    }
                }
            }
        }

        return card
    }

    companion object {

        /**
         * Текст, который подставляется если не были выбраны конкретные счет и карта
         */
        const val WITHOUT_DATA = "withoutData"
    }

}
