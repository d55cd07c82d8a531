/*
 * Contract for publishing a ProductsInfo value and subscribing to every value later pushed through
 * update.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable
import ru.taltavia.faktura.multibank.model.ProductsInfo

interface IProductInfoInteractor {
    fun update(productsInfo: ProductsInfo)
    fun get(): Observable<ProductsInfo>
}
