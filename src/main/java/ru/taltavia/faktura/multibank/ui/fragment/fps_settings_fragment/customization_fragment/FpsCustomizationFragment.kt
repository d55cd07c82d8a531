/*
 * Shows an account picker and sends the chosen product id as the FPS default account. When the
 * view is created, it first sends a GetFinancesRequest, whose result Bundle is passed through
 * setData into the view model's account list. It then wires the AccountsControl to two view-model
 * LiveData streams: the FPS-eligible products and the current default value. Picking a product
 * stores its id in cardAux, and the button sends that id in an FpsSetDefAccRequest. Each request's
 * private listener routes its result Bundle back to setData or showMessage.
 */
package ru.taltavia.faktura.multibank.ui.fragment.fps_settings_fragment.customization_fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.lifecycle.Observer

import org.koin.android.ext.android.inject

import ru.taltavia.faktura.multibank.R
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener
import ru.taltavia.faktura.multibank.api.datadroid.request.FpsSetDefAccRequest
import ru.taltavia.faktura.multibank.api.datadroid.request.GetFinancesRequest
import ru.taltavia.faktura.multibank.model.Account
import ru.taltavia.faktura.multibank.model.PayProductsList
import ru.taltavia.faktura.multibank.model.ProductsInfo
import ru.taltavia.faktura.multibank.model.forms.AccountComboboxType
import ru.taltavia.faktura.multibank.model.forms.AccountsControl
import ru.taltavia.faktura.multibank.model.forms.Callable
import ru.taltavia.faktura.multibank.model.forms.Field
import ru.taltavia.faktura.multibank.ui.dialog.SimpleDialogFragment
import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment
import ru.taltavia.faktura.multibank.ui.view.ViewState
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface

class FpsCustomizationFragment : DataDroidFragment() {

    private var viewState: ViewState? = null
    private val fpsCustomizationViewModel: IFpsCustomizationFragmentViewModel by inject()
    /**
     * Holds the id of the product picked in the control; it changes only when the control's
     * callback sees a non-null payProduct, so a press before any pick sends the initial value.
     */
    private var cardAux: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_fps_customization, container, false)
        // Stored so getViewState can return it; it stays null until the layout is inflated.
        viewState = ViewState(v, savedInstanceState, true)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The finances request goes out before initUi registers the observers; its result reaches
        // the view model through setData, whose account list feeds both streams observed below.
        createRequest()

        initUi()
    }

    private fun initUi() {


        // Looks up the parent settings fragment by tag for the control; the nullable cast yields
        // null when there is no activity or no fragment with that tag.
        val fragment = activity?.supportFragmentManager?.findFragmentByTag("FpsSettingsFragment") as DataDroidFragment?

        requireView().findViewById<AccountsControl>(R.id.fpsCustomizationAccount).setFps(true)
        requireView().findViewById<AccountsControl>(R.id.fpsCustomizationAccount)
            .setFragment(fragment)
            .setField(Field.newCombobox("",
                R.string.payment_to,
                AccountComboboxType.OWN_ACC_WRITE_ON,
                "",
                true)
            )

        fpsCustomizationViewModel.fpsProductListData().observe(this, object : Observer<PayProductsList> {
            override fun onChanged(accountsInfo: PayProductsList) {
                // Clicks on the control are disabled while the FPS product list is empty, and
                // every new list replaces the control's accounts.
                requireView().findViewById<AccountsControl>(R.id.fpsCustomizationAccount).setCanClick(!accountsInfo.getProducts().isEmpty())
                requireView().findViewById<AccountsControl>(R.id.fpsCustomizationAccount)
                    .setAccountsInfo(accountsInfo)
            }
        })
        fpsCustomizationViewModel.fpsDefaultAccountData().observe(this, object : Observer<String> {
            override fun onChanged(accounts: String) {
                // Each new default value from the view model becomes the control's preselected
                // value.
                requireView().findViewById<AccountsControl>(R.id.fpsCustomizationAccount)
                    .setDefValue(accounts)
            }
        })

        // Callback run by the control; it copies the selected product's id into cardAux and leaves
        // cardAux unchanged when no product is selected.
        requireView().findViewById<AccountsControl>(R.id.fpsCustomizationAccount)
            .setCallable(object : Callable {
                override fun methodToPass() {
                    val control = requireView().findViewById<AccountsControl>(R.id.fpsCustomizationAccount)
                    val payProduct = control.payProduct
                    if (payProduct != null) {
                        cardAux = payProduct.productId
                    }

                }
            })

        requireView().findViewById<AccountsControl>(R.id.fpsCustomizationAccount).hideLogoAllProducts()

        requireView().findViewById<Button>(R.id.fpsCustomizationButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Each press builds a new request from the current cardAux and attaches a fresh
                // listener that holds this fragment.
                val fpsSetDefAccRequest = FpsSetDefAccRequest(cardAux)
                fpsSetDefAccRequest.addListener(FpsSetRequestListener(this@FpsCustomizationFragment))
                sendRequest(fpsSetDefAccRequest)
            }
        })
    }

    override fun getViewState(): ViewStateInterface? {
        return viewState
    }

    private fun setData(resultData: Bundle) {
        val productsInfo = resultData.getParcelable<ProductsInfo>("com.ftc.faktura.extra.productResponse")
        // The accounts go to updateAccountsData, whose interactor also backs both LiveData streams
        // this fragment observes.
        fpsCustomizationViewModel.updateAccountsData(productsInfo?.accounts as ArrayList<Account>)
    }

    private fun showMessage(message: String?) {
        // A null or empty message under json/fpsSetDefAcc counts as success and is shown as a
        // toast; any other text is shown in a dialog titled ab_title.
        if (message == null || message.isEmpty()) {
            Toast.makeText(context, getString(R.string.fps_success_set_default_account), Toast.LENGTH_LONG).show()
        } else {
            SimpleDialogFragment.createBuilder(this).setTitle(R.string.ab_title).setMessage(message).show()
        }
    }

    private fun createRequest() {
        val p = GetFinancesRequest(ProductsInfo.TypeMode.ACCOUNTS)
        p.addListener(GetFinancesRequestListener(this))
        sendRequest(p)
    }

    /**
     * Both listeners extend OverContentRequestListener with this fragment and forward the result
     * Bundle to its private methods; this one handles the set-default response.
     */
    private class FpsSetRequestListener(fragment: FpsCustomizationFragment) :
        OverContentRequestListener<FpsCustomizationFragment>(fragment) {
        override fun setBundle(resultData: Bundle) {
            val message = resultData.getString("json/fpsSetDefAcc")
            fragment.showMessage(message)
        }
    }

    /**
     * Handles the finances response by passing the whole Bundle to setData.
     */
    private class GetFinancesRequestListener(fragment: FpsCustomizationFragment) :
        OverContentRequestListener<FpsCustomizationFragment>(fragment) {
        override fun setBundle(resultData: Bundle) {
            fragment.setData(resultData)
        }
    }

}
