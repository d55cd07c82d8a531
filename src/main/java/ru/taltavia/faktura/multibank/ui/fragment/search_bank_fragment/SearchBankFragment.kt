/*
 * Bank-picker screen: a filter field, a clear button and a list of banks, all driven by
 * ISearchViewModel. Typing goes to searchChange. The model's searchData and selectItemsData then
 * flow back into the field, the clear button and the adapter. Tapping a bank tells the model, logs
 * the choice to analytics, noting whether the filter was used, and closes the screen. The view
 * lookups and observers assume the fragment's view exists, so the screen works only between
 * onCreateView and view destruction.
 */
package ru.taltavia.faktura.multibank.ui.fragment.search_bank_fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import org.koin.android.ext.android.inject
import ru.taltavia.faktura.multibank.R
import ru.taltavia.faktura.multibank.ext.addTextWatcher
import ru.taltavia.faktura.multibank.model.forms.SelectItem
import ru.taltavia.faktura.multibank.ui.fragment.BaseFragment
import ru.taltavia.faktura.multibank.util.analytics.Analytics

class SearchBankFragment : BaseFragment() {

    private val searchViewModel: ISearchViewModel by inject()
    private lateinit var searchAdapter: SearchAdapter
    /**
     * Order matters here: the model is told about the choice before analytics and onBackPressed
     * close the screen.
     */
    private val callback = object : SearchAdapter.Callback {
        override fun selectItem(selectItem: SelectItem) {
            searchViewModel.clickSelectItem(selectItem)
            Analytics.logEventPushWithParameter("fps_choose_bank", FirebaseAnalytics.Param.ITEM_ID, getSearchTypeString())
            Analytics.logEventPushWithParameter("fps_choose_bank_name", FirebaseAnalytics.Param.ITEM_ID, selectItem.name)
            onBackPressed()
        }
    }
    /**
     * Set true by any text change in the filter, including one caused by setText inside the
     * searchData observer.
     */
    private var isSearchUsed = false
    /**
     * Each access looks the view up again, and requireView throws if the fragment has no view.
     */
    private val filter get() = requireView().findViewById<EditText>(R.id.filter)
    private val clear_btn get() = requireView().findViewById<View>(R.id.clear_btn)
    private val content get() = requireView().findViewById<RecyclerView>(R.id.content)

    companion object {

        fun newInstance(): SearchBankFragment {
            return SearchBankFragment()
        }
        // Parameter values for the fps_choose_bank event: one for opening the screen and two for a
        // selection, picked by getSearchTypeString.
        const val OPEN_SCREEN = "Открытие экрана \"Банк получателя\""
        const val WITHOUT_SEARCH = "Выбор из списка без использования поиска"
        const val WITH_SEARCH = "Выбор из списка с использованием поиска"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        view.findViewById<View>(R.id.fpsIcon).visibility = View.VISIBLE
        Analytics.logEventPushWithParameter("fps_choose_bank", FirebaseAnalytics.Param.ITEM_ID, OPEN_SCREEN)
    }

    private fun initUi() {
        filter.setHint(R.string.action_search)
        filter.requestFocus()
        initToolbar()
        clear_btn.setOnClickListener {
            searchViewModel.clickClearSearchButton()
        }

        filter.addTextWatcher(onTextChanged = { s, _, _, _ ->
            searchViewModel.searchChange(s.toString())
            isSearchUsed = true
        })

        // ===================================================
        // Model сообщает, что данные изменились - обновим данные на форме
        searchViewModel.searchData().observe(this, Observer { searchData ->
            searchData?.let {
                // Skipping identical text stops setText from re-firing the text watcher and
                // echoing the same value back to searchChange.
                if (searchData != filter.text.toString()) {
                    filter.setText(searchData)
                }
                // For example, "" hides the clear button, while "a" shows it.
                if (searchData.isNotEmpty()) {
                    clear_btn.visibility = View.VISIBLE
                } else {
                    clear_btn.visibility = View.GONE
                }
            }
        })
        // ===================================================
        // Model сообщает, что сменился список выбранных данных из которых нужно что-то выбрать
        searchViewModel.selectItemsData().observe(this, Observer { selectedItemData ->
            selectedItemData?.let {
                showData(selectedItemData)
            }
        })
        // The adapter is created after the observers are registered. This still works because
        // LiveData delivers values only once the fragment is started, and by then searchAdapter is
        // assigned.
        initRecyclerView()
    }

    private fun getSearchTypeString(): String = if (isSearchUsed) WITH_SEARCH else WITHOUT_SEARCH

    private fun initRecyclerView() {
        searchAdapter = SearchAdapter(callback)
        content.adapter = searchAdapter
        context?.let { content.layoutManager = LinearLayoutManager(it, LinearLayoutManager.VERTICAL, false) }
    }

    private fun showData(selectedItemsData: List<SelectItem>) {
        // The list is copied so that SearchAdapter.clear, which empties its list in place, cannot
        // alter the list held by the model.
        searchAdapter.items = ArrayList(selectedItemsData)
    }

    /**
     * This cast throws if the host activity is null or is not an AppCompatActivity.
     */
    private fun initToolbar() {
        (activity as AppCompatActivity).setTitle(getString(R.string.cur_payee_bank))
    }
}
