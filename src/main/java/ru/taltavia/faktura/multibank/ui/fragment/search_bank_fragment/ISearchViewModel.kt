/*
 * Contract between the bank search screen and its model: text changes go in, and current text plus
 * matching items come out.
 */
package ru.taltavia.faktura.multibank.ui.fragment.search_bank_fragment

import androidx.lifecycle.LiveData
import ru.taltavia.faktura.multibank.model.forms.SelectItem

interface ISearchViewModel {

    fun searchChange(searchData: String)

    fun searchData(): LiveData<String>

    fun selectItemsData(): LiveData<List<SelectItem>>

    fun clickSelectItem(selectItem: SelectItem)

    fun clickClearSearchButton()
}
