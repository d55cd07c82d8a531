/*
 * Lets the user pick an account in a picker and submit it as the default through
 * IntraSetDefAccRequest. Loading is chained: a finances request for accounts runs first, and its
 * listener stores the accounts in the view model and only then sends the form request. That second
 * listener stores the permitted account ids and the current default. The view model combines these
 * into the observed product list and default account, which either fill the picker or reveal a
 * no-accounts block. Picking a product stores its id in cardAux and enables the button, which
 * sends the set-default request; its reply becomes a toast or a dialog.
 */
package ru.taltavia.faktura.multibank.ui.fragment.intra_settings_fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import org.koin.android.ext.android.inject
import ru.taltavia.faktura.multibank.R
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener
import ru.taltavia.faktura.multibank.api.datadroid.request.GetFinancesRequest
import ru.taltavia.faktura.multibank.api.datadroid.request.GetIntraSetDefAccForm
import ru.taltavia.faktura.multibank.api.datadroid.request.IntraSetDefAccRequest
import ru.taltavia.faktura.multibank.datamanager.BanksHelper
import ru.taltavia.faktura.multibank.model.Account
import ru.taltavia.faktura.multibank.model.BankSettings
import ru.taltavia.faktura.multibank.model.ProductsInfo
import ru.taltavia.faktura.multibank.model.forms.AccountComboboxType
import ru.taltavia.faktura.multibank.model.forms.AccountsControl
import ru.taltavia.faktura.multibank.model.forms.Callable
import ru.taltavia.faktura.multibank.model.forms.Field
import ru.taltavia.faktura.multibank.ui.dialog.SimpleDialogFragment
import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment
import ru.taltavia.faktura.multibank.ui.view.ViewState
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface

/**
 * Экран настроек интрабанка по переводам
 */
class IntraSettingsFragment : DataDroidFragment() {

    /**
     * Created in onCreateView and returned by getViewState, so it is null until the view has been
     * inflated.
     */
    private var viewState: ViewState? = null
    private val iIntraSettingsViewModel: IIntraSettingsViewModel by inject()
    /**
     * Id of the product last chosen in the picker; the button click sends whatever value it holds
     * at that moment.
     */
    private var cardAux = ""
    /**
     * These getters look the view up again on every access through requireView, so they throw if
     * used before onCreateView returns or after the view is destroyed.
     */
    private val intraSettingsAccount get() = requireView().findViewById<AccountsControl>(R.id.intraSettingsAccount)
    private val noIntraAccountBlock get() = requireView().findViewById<View>(R.id.noIntraAccountBlock)
    private val intraSettingsButton get() = requireView().findViewById<View>(R.id.intraSettingsButton)
    private val intraInstallNoAccountDescription get() = requireView().findViewById<TextView>(R.id.intraInstallNoAccountDescription)

    override fun getViewState(): ViewStateInterface? {
        return viewState
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_intra_settings, container, false)
        viewState = ViewState(root, savedInstanceState, true)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts the load chain; the form request is not sent here but from setFinancesData once
        // accounts have arrived.
        createGetFinancesRequest()
        initUi()
    }

    override fun setTitle() {
        super.setTitle(R.string.by_fps_other_bank)
    }

    private fun initUi() {

        // A non-empty list makes the picker clickable and fills it. An empty list shows the
        // no-accounts block, hides the button and picks a description from the selected bank's
        // flags. If there is no selected bank, the description keeps its layout text.
        iIntraSettingsViewModel.intraProductListData().observe(viewLifecycleOwner, Observer {
            if (it.products.isNotEmpty()) {
                intraSettingsAccount.setCanClick(true)
                intraSettingsAccount.setAccountsInfo(it)
            } else {
                val bank: BankSettings? = BanksHelper.getSelectedBankSettings()
                noIntraAccountBlock.visibility = View.VISIBLE
                intraSettingsButton.visibility = View.GONE
                if (bank != null) {
                    when {
                        // The combined check must come first; otherwise a bank with both flags
                        // would stop at one of the single-flag branches.
                        bank.isOpenAccountEnabled && bank.isCardIssueEnabled -> intraInstallNoAccountDescription
                            .setText(R.string.fps_no_accounts_or_cards_bank_allow_open_accounts_and_cards)
                        bank.isOpenAccountEnabled -> intraInstallNoAccountDescription
                            .setText(R.string.fps_no_accounts_or_cards_bank_allow_open_accounts)
                        bank.isCardIssueEnabled -> intraInstallNoAccountDescription
                            .setText(R.string.fps_no_accounts_or_cards_bank_allow_open_cards)
                        else -> intraInstallNoAccountDescription.setText(R.string.fps_no_accounts_or_cards_bank)
                    }
                }
            }
        })

        // A hidden button means the empty-list branch ran, so the default is applied to the picker
        // only while the button is visible.
        iIntraSettingsViewModel.intraDefaultAccountData().observe(viewLifecycleOwner, Observer {
            if (intraSettingsButton.visibility == View.VISIBLE) {
                intraSettingsAccount.setDefValue(it)
            }
        })

        // The Callable set below is the only path by which a selection in the picker reaches this
        // fragment.
        intraSettingsAccount.setFps(true)
        intraSettingsAccount.setFragment(this)
            .setField(
                Field.newCombobox(
                    "",
                    R.string.payment_to,
                    AccountComboboxType.OWN_ACC_WRITE_ON,
                    "",
                    true
                )
            )
        intraSettingsAccount.hideLogoAllProducts()
        intraSettingsAccount.setCallable(object : Callable {
                // A null payProduct leaves both cardAux and the button state unchanged, so the
                // button is enabled only after a real product has been picked.
                override fun methodToPass() {
                    val payProduct = intraSettingsAccount.payProduct
                    if (payProduct != null) {
                        cardAux = payProduct.productId
                        intraSettingsButton.isEnabled = true
                    }
                }
            })

        intraSettingsButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val request = IntraSetDefAccRequest(cardAux)
                request.addListener(
                    IntraSetDefAccRequestListener(this@IntraSettingsFragment)
                )
                sendRequest(request)
            }
        })

    }

    private fun createGetFinancesRequest() {
        // Requests only the accounts mode of the finances data; its result is handled in
        // setFinancesData.
        val request = GetFinancesRequest(ProductsInfo.TypeMode.ACCOUNTS)
        request.addListener(
            GetFinancesRequestListener(this)
        )
        sendRequest(request)
    }

    /**
     * Called only from setFinancesData, so the form is always requested after the accounts have
     * been pushed to the view model.
     */
    private fun createRequest() {
        val request = GetIntraSetDefAccForm()
        request.addListener(
            GetIntraSetDefAccFormRequestListener(this)
        )
        sendRequest(request)
    }

    private fun setData(resultData: Bundle) {
        // If the bundle has no "accountList", neither the id list nor the default is updated. If
        // the list is present but "defAccount" is missing, an empty string is pushed as the
        // default.
        val intraAcc: List<String>? = resultData.getStringArrayList("accountList")?.toList()
        if (intraAcc != null) {
            iIntraSettingsViewModel.updateIntraAccountList(intraAcc)
            val defAcc = resultData.getString("defAccount", "")
            iIntraSettingsViewModel.updateIntraDefaultAccount(defAcc)
        }
    }

    private fun setFinancesData(resultData: Bundle) {
        val info =
            resultData.getParcelable<ProductsInfo>("com.ftc.faktura.extra.productResponse")
        val accounts: java.util.ArrayList<Account> =
            info?.accounts as java.util.ArrayList<Account>
        // The accounts are stored before createRequest runs, so the account list reaches the view
        // model ahead of the form's id list.
        iIntraSettingsViewModel.updateAccountsData(accounts)
        createRequest()
    }


    /**
     * A null or empty reply counts as success and shows the fixed success toast; any other text is
     * shown as-is in a dialog.
     */
    private fun showMessage(message: String?) {
        if (message.isNullOrEmpty()) {
            Toast.makeText(
                context,
                getString(R.string.fps_success_set_default_account),
                Toast.LENGTH_LONG
            ).show()
        } else {
            SimpleDialogFragment.createBuilder(this@IntraSettingsFragment)
                .setTitle(R.string.ab_title)
                .setMessage(message)
                .show()
        }
    }


    /**
     * Each nested listener holds the fragment through OverContentRequestListener and forwards
     * setBundle to exactly one fragment method.
     */
    private class GetIntraSetDefAccFormRequestListener(fragment: IntraSettingsFragment) :
        OverContentRequestListener<IntraSettingsFragment>(fragment) {
        override fun setBundle(resultData: Bundle) {
            fragment.setData(resultData)
        }
    }

    private class IntraSetDefAccRequestListener(fragment: IntraSettingsFragment) :
        OverContentRequestListener<IntraSettingsFragment>(fragment) {
        override fun setBundle(resultData: Bundle) {
            // A missing key yields null here, which showMessage treats as success.
            val message = resultData.getString("json/intraSetDefAcc")
            fragment.showMessage(message)
        }
    }

    private class GetFinancesRequestListener(fragment: IntraSettingsFragment) :
        OverContentRequestListener<IntraSettingsFragment>(fragment) {
        override fun setBundle(resultData: Bundle) {
            fragment.setFinancesData(resultData)
        }
    }

}
