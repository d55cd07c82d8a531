/*
 * Tracks cards added during a payment web flow and deletes them through the payment fragment.
 * sendDeletingCardRequest drains cardListForDeleting, deletes each card through the host, and then
 * resets all tracking state.
 */
package ru.taltavia.faktura.multibank.ui.fragment.card_webview

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import ru.taltavia.faktura.multibank.api.datadroid.request.DeleteMPICardRequest
import ru.taltavia.faktura.multibank.model.B2PCard
import ru.taltavia.faktura.multibank.ui.fragment.PaymentFragment
import ru.taltavia.faktura.multibank.util.FakturaApp

class CardWebViewModel : ViewModel() {

    var lastSelectedCard: B2PCard? = null
    val cardListForDeleting: ArrayList<B2PCard> = ArrayList()
    val eventDeletingCard: MutableLiveData<Unit> = MutableLiveData()

    // удаление ранее добавленных карт при отмене, в случае сохранения шаблона удаляем все кроме
    // тех которые ввел клиент с последней операции
    fun sendDeletingCardRequest(host: PaymentFragment, isSavedToTemplate: Boolean) {
        for (item in cardListForDeleting) {
            // Example: list [A, B, C] with last card B; unsaved deletes all three, saved deletes A
            // and C. A null last card spares none.
            if (!isSavedToTemplate) {
                deleteCard(host, item)
            } else if (item != lastSelectedCard) {
                deleteCard(host, item)
            }
        }
        // Cleared so the next flow starts empty.
        cardListForDeleting.clear()
        lastSelectedCard = null
    }

    private fun deleteCard(host: PaymentFragment, card: B2PCard) {
        FakturaApp.crashlytics.log("DROID-10744 CardWebViewModel we deleting")
        host.sendRequest(DeleteMPICardRequest(card.getId()))
        host.accountsRequestHelper.dellOtherCard(card)
        // Fires once per deleted card; setValue requires the main thread.
        eventDeletingCard.value = Unit
    }
}
