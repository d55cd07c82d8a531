/*
 * Holds the current ProductsInfo: update emits into a BehaviorSubject, and get returns that same
 * subject to observers.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import ru.taltavia.faktura.multibank.model.ProductsInfo

class ProductInfoInteractor : IProductInfoInteractor {
    /**
     * A subscriber gets the latest value at once, then each later update; before the first update,
     * nothing.
     */
    private val item = BehaviorSubject.create<ProductsInfo>()

    override fun update(productsInfo: ProductsInfo) {
        item.onNext(productsInfo)
    }

    override fun get(): Observable<ProductsInfo> {
        return item
    }
}
