/*
 * Shows a credit application screen that chooses, from its arguments, what to load and then
 * renders one outcome: an error text, a handoff to existing applications, an external web form, a
 * product selection form, or a fixed form for one main credit variant. Static factories fill the
 * argument bundle. onCreateView reads that bundle or the saved state, then either sends one
 * request whose nested listener stores the response on the fragment and calls back into rendering,
 * or renders at once. Picking a product runs methodToPass, which reshapes the amount, term,
 * insurance and phone controls for that product. onBtnClick then opens a credit form with the
 * chosen values or sends the application directly, and an already-sent error is turned into
 * on-screen text.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import java.util.ArrayList;
import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.listener.CreditVariantsMainRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.CreditProductsVariantsRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetCreditProductsRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetCreditProductsUrlRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.SendCreditFormRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.SetMainCreditVariantRequest;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.datamanager.NoValidFormException;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.CreditApplication;
import ru.taltavia.faktura.multibank.model.CreditProduct;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.creditvariants.CreditVariantsTO;
import ru.taltavia.faktura.multibank.model.creditvariants.IpotekaViewModel;
import ru.taltavia.faktura.multibank.model.creditvariants.MainCreditVariant;
import ru.taltavia.faktura.multibank.model.forms.Callable;
import ru.taltavia.faktura.multibank.model.forms.CheckboxControl;
import ru.taltavia.faktura.multibank.model.forms.ComboboxControl;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.FormLayout;
import ru.taltavia.faktura.multibank.model.forms.MaskControl;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.model.forms.TextboxControl;
import ru.taltavia.faktura.multibank.model.forms.Validator;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateWithBtn;
import ru.taltavia.faktura.multibank.util.InternalWebChromeClient;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.multibank.util.StringUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.ViewUtilsKt;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.request.Request;

/**
 * Fragment for displaying and selecting credit product
 *
 * @see CreditProduct
 */
public class CreditProductsFragment extends FormFragment
        implements ViewStateWithBtn.Host, Callable, CompoundButton.OnCheckedChangeListener, View.OnClickListener,
        TextView.OnEditorActionListener {

    /**
     * Bundle keys shared by the factories, onCreateView and onSaveInstanceState, so arguments and
     * restored state are read through the same lookups.
     */
    private static final String PRODUCTS = "pr";
    private static final String PPR_ID = "ppr_product";
    private static final String FOCUS_PRODUCT_ID = "fcs_product";
    private static final String IS_URL = "is_url";
    private static final String IS_URL_VARIANTS = "is_url_variants";
    private static final String IS_URL_SET_MAIN_CREDIT = "is_url_set_main_credit";
    private static final String IS_MAIN_VARIANT = "is_main_variant";
    private static final String IS_CLICK_FROM_BANNER = "is_click_from_banner";
    private static final String ID = "id";
    private static final String VARIANT_ID = "variant_id";
    private static final String PERIOD = "period";

    /**
     * Zero serves two roles: the amount sent when the amount field is empty, and the length of the
     * placeholder period built when the term picker is hidden.
     */
    private static final double EMPTY_PERIOD = 0;

    /**
     * Products loaded into the picker. A null value means nothing has loaded yet, and the final
     * branch of onCreateView uses that to decide whether to request the list.
     */
    private ArrayList<CreditProduct> products;

    /**
     * Any non-empty text here makes setData show only this message. It is restored from saved
     * state and set when the server reports that the application was already sent.
     */
    private String errorString;

    //If this credit application, impossible repeat apply, and we need to show this credit application state
    private ArrayList<CreditApplication> creditApplication;

    private static final String CREDIT_VARIANTS = "credit_variants";
    private static final String IS_HAVE_CREDIT_VARIANTS = "is_have_credit_variants";

    /**
     * Switches the screen between empty and content states and owns the bottom action button. Each
     * render path ends by calling one of its show methods.
     */
    private ViewStateWithBtn viewsState;

    //form views:
    private FormLayout formLayout;
    private TextView descriptionView;
    private ComboboxControl productView;
    private ComboboxControl termView;
    private TextboxControl pprTermView;
    private TextboxControl amountView;
    private CheckboxControl agreementView;
    private CheckboxControl insuranceAgreementView;
    private TextView creditProductsFragmentContactPhoneDescription;
    private MaskControl creditProductsFragmentPhoneNumberField;

    /**
     * Text for the agreement checkbox. When it is empty, setData falls back to the stock loan
     * agreement string.
     */
    private String agreement;

    /**
     * Address of the external form. When it is set and there is neither an error nor an existing
     * application, setData shows it in the web view instead of the product form.
     */
    private String url;

    /**
     * Supplies the credit type sent with product requests, and the flag that setTitle uses to pick
     * between the two title strings.
     */
    private IpotekaViewModel ipotekaViewModel;

    /**
     * The string value differs from the constant's name. The onCreateView branch that sends the
     * variants request with the nested listener is keyed on this string.
     */
    private static final String IS_PRODUCT_TO_FROM_CREDIT_VARIANTS_ = "isOldmodelFromNew";
    /**
     * Set by newInstanceSetMainVariantCredit and read back in onBtnClick, where it is passed to
     * the credit form.
     */
    public static final String IS_REQUEST_TYPE_INCREASE_LIMIT = "is_request_type_increase_limit";

    /**
     * @param error error string
     * @param agreement agreement string
     * @param product creditProduct
     * @return creditProductFragment, which create from card(pre-selected productId)
     */
    public static CreditProductsFragment fromCard(String error, String agreement, CreditProduct product) {
        // Wraps the single product in a one-element list. setData later finds a size of 1, locks
        // the picker and fills the form for it at once.
        CreditProductsFragment r = new CreditProductsFragment();
        Bundle b = new Bundle();
        ArrayList<CreditProduct> products = new ArrayList<>(1);
        products.add(product);
        b.putParcelableArrayList(PRODUCTS, products);
        // setTitle uses the value under this key as the screen title whenever the key is present
        // in the arguments. onCreateView reads this key into errorString only from saved state,
        // not from arguments.
        b.putString("saved_bundle_data", error);
        b.putString("crragrr", agreement);
        r.setArguments(b);
        return r;
    }

    /**
     *
     * @param productId productId
     * @return creditProductFragment with pre-selected productId
     */
    public static Fragment newInstance(String productId) {
        CreditProductsFragment r = new CreditProductsFragment();
        Bundle b = new Bundle();
        // setData looks for a product with this id, preselects it and then removes the key so the
        // match happens only once. If there are several products and none matches, the empty state
        // shows the no-product text.
        b.putString(FOCUS_PRODUCT_ID, productId);
        r.setArguments(b);

        return r;
    }

    /**
     *
     * @return creditProductsFragment with url
     */
    public static Fragment newInstanceUrl() {
        CreditProductsFragment r = new CreditProductsFragment();
        Bundle b = new Bundle();
        // With this flag, onCreateView asks for the external form URL instead of the products
        // list.
        b.putBoolean(IS_URL, true);
        r.setArguments(b);
        return r;
    }

    /**
     * Create instance CreditProductsFragment with request Url Variants
     * @param pprProductId productId
     * @param isClickFromBanner whether the screen was opened from a banner
     * @return CreditProductFragment
     */
    public static Fragment newInstanceUrlVariants(Long pprProductId, boolean isClickFromBanner) {
        CreditProductsFragment r = new CreditProductsFragment();
        Bundle b = new Bundle();
        b.putBoolean(IS_URL_VARIANTS, true);
        // The id is stored only when it is given. In this mode onCreateView reads it with a
        // default of 0.
        if (pprProductId != null) {
            b.putLong(PPR_ID, pprProductId);
        }
        b.putBoolean(IS_CLICK_FROM_BANNER, isClickFromBanner);
        r.setArguments(b);
        return r;
    }

    /**
     * Create Instance UrlSetMainCredit
     * @param id id
     * @param creditOfferId id from offer
     * @param period credit period
     * @param isMainVariant is main variant
     * @param pprProductId productId
     * @param isRequestTypeIncreaseLimit whether the request is a limit increase
     * @return CreditProductsFragment
     */
    public static Fragment newInstanceSetMainVariantCredit(String id, String creditOfferId, String period, boolean isMainVariant, Long pprProductId, boolean isRequestTypeIncreaseLimit) {
        CreditProductsFragment r = new CreditProductsFragment();
        Bundle b = new Bundle();
        b.putBoolean(IS_URL_SET_MAIN_CREDIT, true);
        b.putString(ID, id);
        b.putString(VARIANT_ID, creditOfferId);
        b.putString(PERIOD, period);
        b.putBoolean(IS_MAIN_VARIANT, isMainVariant);
        b.putBoolean(IS_REQUEST_TYPE_INCREASE_LIMIT, isRequestTypeIncreaseLimit);
        // Both null and zero leave the key absent. onBtnClick then reads it with getLong, which
        // returns 0 for a missing key.
        if (pprProductId != null && pprProductId != 0) {
            b.putLong(PPR_ID, pprProductId);
        }
        r.setArguments(b);
        return r;
    }



    /**
     * Fragment instance with additionalProduct id(pprProductId), witch allow select this product
     * @param pprProductId pprProductId
     * @return Credit Products fragment
     */
    public static Fragment newInstance(long pprProductId) {
        CreditProductsFragment r = new CreditProductsFragment();
        Bundle b = new Bundle();

        // With this key present, the final branch of onCreateView passes the id to the products
        // request, and requestFromMainPageOldForm reuses it.
        b.putLong(PPR_ID, pprProductId);

        r.setArguments(b);
        return r;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Scoped to the activity, so this view model is shared with other fragments of the same
        // activity.
        ipotekaViewModel = ViewModelProviders.of(getActivity()).get(IpotekaViewModel.class);

        ViewGroup r =
                (ViewGroup) inflater.inflate(R.layout.fragment_credit_products, container, false);

        // This fragment is passed as the Host, so the button routes to onBtnClick and the state
        // holder is reachable through getViewState.
        viewsState = new ViewStateWithBtn(r, savedInstanceState, true, R.id.btn, this);
        viewsState.getContent().findViewById(R.id.contact_btn).setOnClickListener(this);

        formLayout = r.findViewById(R.id.form_layout);
        formLayout.setWithHardRequestFocus(true);


        descriptionView = formLayout.findViewById(R.id.description);

        productView = formLayout.findViewById(R.id.product);
        // Choosing an item in the product picker calls back methodToPass through the Callable
        // interface.
        productView.setCallable(this);
        termView = formLayout.findViewById(R.id.term);

        pprTermView = formLayout.findViewById(R.id.ppr_term);
        amountView = formLayout.findViewById(R.id.amount);
        // The keyboard action on the amount field is handled by onEditorAction, which moves focus
        // away and hides the keyboard.
        amountView.getEditText().setOnEditorActionListener(this);
        agreementView = formLayout.findViewById(R.id.agreement);
        // Checking the agreement enables the action button and unchecking disables it, through
        // onCheckedChanged.
        agreementView.setListener(this);
        agreementView.setFragment(this);
        insuranceAgreementView = formLayout.findViewById(R.id.insurance);

        creditProductsFragmentContactPhoneDescription = formLayout.findViewById(R.id.creditProductsFragmentContactPhoneDescription);
        creditProductsFragmentPhoneNumberField = formLayout.findViewById(R.id.creditProductsFragmentPhoneNumberField);
        // Gives the phone control its field definition. methodToPass keeps the control hidden
        // unless the selected product asks for a contact phone.
        creditProductsFragmentPhoneNumberField.setField(Field.newPhone("contactPhone", R.string.loan_city_phone_number, true));
        creditProductsFragmentPhoneNumberField.setFragment(this);


        // Removes a keyboard listener kept from an earlier view of this fragment before the new
        // content is set up.
        unregisterKeyboardListener();

        Bundle args = getArguments();

        // Saved state is read before arguments. The flag branches below still run on their
        // arguments, so those modes send their request again even after a restore.
        if (savedInstanceState != null) {
            products = savedInstanceState.getParcelableArrayList(PRODUCTS);
            errorString = savedInstanceState.getString("saved_bundle_data");
            agreement = savedInstanceState.getString("crragrr");
            mMainCreditVariant = savedInstanceState.getParcelable(MAIN_PRODUCT);
        } else if (args != null) {
            products = args.getParcelableArrayList(PRODUCTS);
            agreement = args.getString("crragrr");
        }

        // Only the first matching branch runs. The banner mode's listener also receives the id and
        // the banner flag from the arguments.
        if (args != null && args.getBoolean(IS_URL_VARIANTS, false)) {
            sendRequest(new CreditProductsVariantsRequest(args.getLong(PPR_ID, 0), args.getBoolean(IS_CLICK_FROM_BANNER), ipotekaViewModel.getCreditType())
                    .addListener(new CreditVariantsMainRequestListener(this, args.getLong(PPR_ID, 0), args.getBoolean(IS_CLICK_FROM_BANNER))));
        } else if (args != null && args.getBoolean(IS_PRODUCT_TO_FROM_CREDIT_VARIANTS_, false)) {
            // The banner argument is fixed to true here. The nested listener fills the products
            // and agreement and then renders.
            sendRequest(new CreditProductsVariantsRequest(args.getLong(PPR_ID), true, ipotekaViewModel.getCreditType()).addListener(new CreditProductsFragment.CreditVariantsRequestListener(this)));
        } else if (args != null && args.getBoolean(IS_URL, false)) {
            sendRequest(new GetCreditProductsUrlRequest().addListener(new ProductsUrlRequestListener(this)));
        } else if (args != null && args.getBoolean(IS_URL_SET_MAIN_CREDIT, false)) {
            // Sends the offer choice. The response fills the fixed main variant form through
            // setDataForMainCreditVariant.
            sendRequest(new SetMainCreditVariantRequest(args.getString(ID), args.getString(VARIANT_ID)).addListener(new SetMainCreditVariantRequestListener(this)));
        } else if (args != null && args.getBoolean(IS_URL_VARIANTS, false)) {
            sendRequest(new CreditProductsVariantsRequest(args.getLong(PPR_ID, 0), args.getBoolean(IS_CLICK_FROM_BANNER), ipotekaViewModel.getCreditType()).addListener(new CreditProductsFragment.CreditVariantsRequestListener(this)));
            //если получили ответ на запрос диспетчера и получили одну маин кредитную программу
        } else if (args != null && args.getBoolean(IS_HAVE_CREDIT_VARIANTS, false)) {
            // Preloaded variants render immediately without a request. When the parcel is absent,
            // nothing is rendered in this branch.
            CreditVariantsTO creditVariants = args.getParcelable(CREDIT_VARIANTS);
            if (creditVariants != null) {
                products = (ArrayList<CreditProduct>) creditVariants.getCreditProducts();
                agreement = creditVariants.getAgreement();

                setData();
            }
        }

        //nothing restored and no error: load the products list
        else if (products == null && TextUtils.isEmpty(errorString)) {
            // The id is passed only when the key exists, because getLong would otherwise return 0
            // instead of null.
            Long pprId = args != null && args.containsKey(PPR_ID) ?
                    args.getLong(PPR_ID) : null;
            sendRequest(new GetCreditProductsRequest(pprId, ipotekaViewModel.getCreditType())
                    .addListener(new ProductsRequestListener(this)));
        } else {
            // Reached when products or an error text were restored, so setData renders them
            // without a new request.
            setData();
        }
        return r;
    }

    /**
     * Receives the external form address, then lets setData open it in the web view.
     */
    protected static class ProductsUrlRequestListener extends InsteadOfContentRequestListener<CreditProductsFragment> {

        ProductsUrlRequestListener(CreditProductsFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle b) {
            // The bundle key matches the request's endpoint name. A non-empty URL sends setData
            // into the web view branch.
            fragment.url = b.getString("json/getExternalCreditUserForm");
            fragment.setData();
        }
    }

    protected static class SetMainCreditVariantRequestListener extends InsteadOfContentRequestListener<CreditProductsFragment> {

        SetMainCreditVariantRequestListener(CreditProductsFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle b) {
            // A null variant makes setDataForMainCreditVariant show the no-objects state.
            MainCreditVariant mainCreditVariant = b.getParcelable("json/receivingCreditOffer");
            fragment.setDataForMainCreditVariant(mainCreditVariant);
        }
    }

    protected static class CreditVariantsRequestListener extends InsteadOfContentRequestListener<CreditProductsFragment> {

        CreditVariantsRequestListener(CreditProductsFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle b) {
            // The products are cast to ArrayList, so the list the transfer object returns must be
            // an ArrayList.
            CreditVariantsTO creditVariants = b.getParcelable("json/getCreditProductsVariants");
            fragment.products = (ArrayList<CreditProduct>) creditVariants.getCreditProducts();
            fragment.agreement = creditVariants.getAgreement();
            fragment.setData();
        }
    }

    protected static class ProductsRequestListener extends InsteadOfContentRequestListener<CreditProductsFragment> {

        ProductsRequestListener(CreditProductsFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle b) {
            // Existing applications take priority in setData. A non-empty list replaces this
            // screen with the applications screen instead of showing the products.
            fragment.products = b.getParcelableArrayList("json/getCreditProducts");
            fragment.creditApplication = b.getParcelableArrayList("json/creditApplications");
            fragment.agreement = b.getString("crragrr");
            fragment.setData();
        }
    }
    /*если обратились к floatactionbutton в фабрике и выбрали старую форму*/
    public void requestFromFloatActionOldForm(CreditVariantsTO creditVariants) {
        // External mode is chosen only when the selected bank's settings exist and report
        // EXTERNAL. Otherwise the given variants are rendered directly.
        boolean isExternalForm =
                (BanksHelper.getSelectedBankSettings() != null) &&
                        BankSettings.CreditFormMode.EXTERNAL ==
                                BanksHelper.getSelectedBankSettings().getCreditFormMode();
        if (isExternalForm) {
            sendRequest(new GetCreditProductsUrlRequest().addListener(new ProductsUrlRequestListener(this)));
        } else {
            products = (ArrayList<CreditProduct>) creditVariants.getCreditProducts();
            agreement = creditVariants.getAgreement();
            setData();
        }
    }

    /*обратились к старой форме из старой мейн страницы*/
    public void requestFromMainPageOldForm() {
        // Repeats the default load from onCreateView, using the same optional id from the
        // arguments.
        Bundle args = getArguments();
        Long pprId = args != null && args.containsKey(PPR_ID) ?
                args.getLong(PPR_ID) : null;
        sendRequest(new GetCreditProductsRequest(pprId, ipotekaViewModel.getCreditType())
                .addListener(new ProductsRequestListener(this)));
    }

    @Override
    protected void createForm() throws NoPayAccountsException, NoValidFormException {//nothing here
    }

    @Override
    protected Request createRequest() {//nothing here
        return null;
    }

    @Override
    protected void requestData(Bundle b) {//nothing here
    }

    @Override
    public void setTitle() {
        String title;
        Bundle args = getArguments();
        // Title priority: the argument under this key (fromCard sets it from its error parameter),
        // then the view model flag choosing R.string.ipoteka_application, then the loan title.
        if (args != null && args.containsKey("saved_bundle_data")) {
            title = args.getString("saved_bundle_data");
        } else if (ipotekaViewModel.getOpenIpotekaEnabled()) {
            title = getString(R.string.ipoteka_application);
        } else {
            title = getString(R.string.loan_application);
        }
        setTitle(title);
    }

    /**
     * Shows the error, the existing applications, the external form or the products form
     */
    private void setData() {
        Bundle args = getArguments();
        // The branch order sets the priority: error text, existing applications, external URL,
        // then the product form. Only the first match renders.
        if (!TextUtils.isEmpty(errorString)) {
            View secondaryContent = viewsState.getContent().findViewById(R.id.secondary_content);
            secondaryContent.setVisibility(View.VISIBLE);
            TextView tv = secondaryContent.findViewById(R.id.text);
            tv.setText(errorString);
            viewsState.setContentShow();
        } else if (creditApplication != null && creditApplication.size() > 0) {
            // This fragment is swapped for the applications list, so nothing else renders here.
            replaceLastFragment(CreditApplicationsFragment.newInstance(creditApplication));
        } else if (!TextUtils.isEmpty(url)) {
            WebView wv = viewsState.getContent().findViewById(R.id.webview);

            // Script and DOM storage are turned on for the external page. Setting a plain
            // WebViewClient makes the page's own navigation load inside this view.
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setDomStorageEnabled(true);

            wv.setWebViewClient(new WebViewClient());

            wv.setWebChromeClient(new InternalWebChromeClient());

            // Downloads go to any app that handles an ACTION_VIEW intent for the link. The
            // lambda's url parameter shadows the field.
            wv.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            });

            wv.setVisibility(View.VISIBLE);
            wv.loadUrl(url);
            viewsState.setContentShow();
            // Only the web view mode tracks the keyboard, so the view's bottom margin can follow
            // the keyboard height.
            addKeyboardListener();
        } else {
            // A null list counts as empty and shows the no-objects state.
            int size = products == null ? 0 : products.size();
            if (size == 0) {
                viewsState.setEmptyShow(R.string.no_objects);
            } else {
                // Example: a focus of "7" with product ids 5 and 7 preselects 7 and removes the
                // key. With ids 5 and 6 no match is found, the key stays and the no-product state
                // is shown. With one product the first pass matches whatever its id.
                String focus = args != null ? args.getString(FOCUS_PRODUCT_ID) : null;
                if (!TextUtils.isEmpty(focus)) {
                    for (int i = 0; i < size; i++) {
                        if (focus.equals(products.get(i).getId()) || size == 1) {
                            productView.setNewDefValue(focus);
                            args.remove(FOCUS_PRODUCT_ID);
                            break;
                        }
                    }

                    // args is non-null here, because focus can be non-empty only when arguments
                    // exist.
                    if (args.containsKey(FOCUS_PRODUCT_ID)) {
                        viewsState.setEmptyShow(R.string.no_product);
                        return;
                    }
                }
                // Fills the picker with the products after any default id has been set above.
                productView.validateLoadedData(products);

                // With a single product the picker is locked and its label cleared. methodToPass
                // is called directly, because no user selection will trigger it.
                if (size == 1) {
                    productView.setReadOnly(true);
                    productView.setName(R.string.empty);
                    methodToPass();
                } else {
                    productView.setReadOnly(false);
                }
                // The stock loan agreement text is used when the loaded agreement is empty.
                agreementView.setAgreementText(TextUtils.isEmpty(agreement) ? getString(R.string.loan_agreement) : agreement, true);
                formLayout.setVisibility(View.VISIBLE);
                viewsState.setContentShow();
                // The action button appears here, and its enabled state then follows the agreement
                // checkbox.
                viewsState.setBtnShow();
            }
        }
    }

    /**
     * Set only in the main variant mode. onBtnClick reads its amount and period, and
     * onSaveInstanceState stores it.
     */
    private MainCreditVariant mMainCreditVariant;
    /**
     * Becomes true once a main variant is shown. It switches onBtnClick to the main variant path
     * and makes onSaveInstanceState store the variant.
     */
    private boolean isHavePprId = false;
    private static final String MAIN_PRODUCT = "main_product";


    /**
     * Replaces the product picker with a fixed, read-only amount and term. The amount comes from
     * the variant and the term text from the PERIOD argument, and the description is parsed as
     * HTML and hidden when it is empty.
     */
    private void setDataForMainCreditVariant(MainCreditVariant mainCreditVariant) {
        if (mainCreditVariant == null) {
            viewsState.setEmptyShow(R.string.no_objects);
        } else {
            isHavePprId = true;
            mMainCreditVariant = mainCreditVariant;
            productView.setVisibility(View.GONE);
            amountView.setValue(String.valueOf(mainCreditVariant.getAmount()));
            amountView.setReadOnly(true);
            amountView.setVisibility(View.VISIBLE);
            agreementView.setAgreementText(mainCreditVariant.getAgreement(), true);
            insuranceAgreementView.setAgreementText(mainCreditVariant.getInsuranceText(), true);
            termView.setVisibility(View.GONE);
            pprTermView.setVisibility(View.VISIBLE);
            Bundle args = getArguments();
            // getArguments is dereferenced without a check here. A bundle exists when this mode
            // was started from newInstanceSetMainVariantCredit.
            pprTermView.setValue(args.getString(PERIOD));
            pprTermView.setReadOnly(true);
            formLayout.setVisibility(View.VISIBLE);
            descriptionView.setText(Html.fromHtml(mainCreditVariant.getDescription()));
            ViewUtilsKt.setVisibility(descriptionView, !mainCreditVariant.getDescription().isEmpty(), true);
        }
        // Both branches show the content and the button, and the button gets the get-credit label.
        viewsState.setContentShow();
        viewsState.setBtnShow();
        ((Button) viewsState.getBtn()).setText(R.string.loan_get_credit);
    }


    @Override
    @SuppressWarnings("unchecked")
    public void methodToPass() {
        // Reshapes the form for the selected product. Products with a ppr id use their own amount
        // and period, while the others get an editable or fixed amount and a term picker.
        CreditProduct item = (CreditProduct) productView.getSelectItem();
        if (item != null) {
            Currency currency = item.getCurrency();

            // In this branch a present ppr amount is shown read-only as its string form, an absent
            // one hides the amount field, and the regular term picker is always hidden.
            if(item.getPprId() != null) {
                if(item.getPprAmount() != null) {
                    String amount = "" + item.getPprAmount();
                    setStaticAmount(amount);
                    amountView.setVisibility(View.VISIBLE);
                }else {
                    amountView.setVisibility(View.GONE);
                }
                if(!TextUtils.isEmpty(item.getPprPeriod())){
                    pprTermView.setVisibility(View.VISIBLE);
                    pprTermView.setNewDefValue(item.getPprPeriod());
                } else {
                    pprTermView.setVisibility(View.GONE);
                }
                termView.setVisibility(View.GONE);
            }else{
                Double minAmount = item.getMinAmount();
                Double maxAmount = item.getMaxAmount();
                // Equal bounds mean a fixed sum. Example: min 100000.0 and max 100000.0 make the
                // text "100000.0", because concatenating a Double keeps the decimal. Any other
                // pair gives an editable field.
                if (minAmount != null && maxAmount != null && NumberUtils.equals(minAmount, maxAmount)) {
                    String amount = "" + minAmount;
                    setStaticAmount(amount);
                } else {
                    // Validators are cleared first so the previous product's bounds do not remain.
                    // Example: min 1000 and max 5000 give required, sum, at least 1000 and at most
                    // 5000. A null bound adds no limit on that side.
                    amountView.setNewDefValue(null);
                    String help = StringUtils.generateFromToAmountsWithDash(
                            getContext(), minAmount, currency, maxAmount, currency);
                    amountView.setErrorHint(help);
                    amountView.setReadOnly(false);
                    amountView.clearValidators();
                    amountView.addValidator(Validator.REQUIRED_VALIDATOR);
                    amountView.addValidator(Validator.SUM_VALIDATOR);
                    if (minAmount != null) {
                        amountView.addValidator(Validator.minValue(minAmount));
                    }
                    if (maxAmount != null) {
                        amountView.addValidator(Validator.maxValue(maxAmount));
                    }
                }

                amountView.setVisibility(View.VISIBLE);

                List<CreditProduct.Period> periods = item.getPeriods();
                // A placeholder goes first only when there is more than one period, so the user
                // must pick one; a single period is added alone. With no periods the picker is
                // hidden, and getPeriod then returns a zero-length period.
                List terms = new ArrayList(periods == null ? 0 : periods.size() + 1);
                if (periods != null) {
                    if(periods.size()>1){
                        terms.add(0, new SelectItem(R.string.loan_term));//adds placeholder item
                    }
                    terms.addAll(periods);
                }
                termView.setNewDefValue(null);
                termView.validateLoadedData(terms);
                termView.setVisibility(periods == null || periods.size() == 0 ? View.GONE
                        : View.VISIBLE);

                pprTermView.setVisibility(View.GONE);
            }

            // The currency, description and later steps apply to both branches. LinkMovementMethod
            // makes links in the HTML description respond to taps.
            amountView.setCurrency(currency);
            descriptionView.setText(UiUtils.getHtmlFromString(item.getDescription()));
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());

            // The insurance checkbox shows only for products that offer insurance, with a stock
            // text when the product has none. Its checked state is read in onBtnClick and
            // sendRequestWithoutForm.
            if (item.isOfferInsurance()) {
                insuranceAgreementView.setVisibility(View.VISIBLE);
                insuranceAgreementView.setAgreementText(
                        (TextUtils.isEmpty(item.getInsuranceText())) ?
                                getString(R.string.loan_insurance_agreement) : item.getInsuranceText(),
                        false);
            } else {
                insuranceAgreementView.setVisibility(View.GONE);
            }

            // The contact phone block shows only when the product asks for it. Only
            // sendRequestWithoutForm sends its value.
            if(item.isShowContactPhone()){
                creditProductsFragmentContactPhoneDescription.setVisibility(View.VISIBLE);
                creditProductsFragmentContactPhoneDescription.setText(item.getContactPhoneDescription());
                creditProductsFragmentPhoneNumberField.setVisibility(View.VISIBLE);
            }else{
                creditProductsFragmentContactPhoneDescription.setVisibility(View.GONE);
                creditProductsFragmentPhoneNumberField.setVisibility(View.GONE);
            }

            // The button label comes from the product, with continue as the fallback.
            String confirmAction = item.getActionName();
            viewsState.setBtnText(
                    TextUtils.isEmpty(confirmAction) ? getString(R.string.text_continue) : confirmAction);
        }
    }

    /**
     * set disable amount field and set static sum string
     * @param amount sum string
     */
    private void setStaticAmount(String amount) {
        // Clears the range hint, locks the field, writes the sum and moves focus to the layout.
        amountView.setErrorHint(null);
        amountView.setReadOnly(true);
        amountView.setValue(amount);
        formLayout.requestFocus();
    }

    /**
     * enables the button only while the agreement is accepted
     * @param compoundButton unused view, which received change event
     * @param b new checked state
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        viewsState.getBtn().setEnabled(b);
    }

    /**
     * method open credit forma fragment, and create bundle for this form
     */
    @Override
    public void onBtnClick() {
        // Main variant path. The form gets the id, offer id, ppr id and limit flag from the
        // arguments, and the amount and period from the shown variant. The variant is set whenever
        // isHavePprId is true. IS_MAIN_VARIANT defaults to true when absent.
        if (isHavePprId) {
            Bundle args = getArguments();
            if (args != null) {
                CreditFormFragment mainCreditForm = CreditFormFragment.newInstance(
                        args.getString(ID),
                        mMainCreditVariant.getAmount(),
                        mMainCreditVariant.getPeriod(),
                        insuranceAgreementView.isChecked(),
                        args.getString(VARIANT_ID),
                        args.getLong(PPR_ID),
                        args.getBoolean(IS_REQUEST_TYPE_INCREASE_LIMIT)
                );
                boolean isMainVariant = args.getBoolean(IS_MAIN_VARIANT, true);
                mainCreditForm.setMainVariant(isMainVariant);
                innerClick(mainCreditForm);
            }
        } else {
            // The product path runs only after the form validates. Products marked as without form
            // send the application directly, and the others open the credit form.
            if (formLayout.validate()) {
                CreditProduct item = (CreditProduct) productView.getSelectItem();
                if (item != null) {
                    if (item.isWithoutForm()) {
                        sendRequestWithoutForm(item);
                    } else {
                        Fragment form;
                        if (item.getPprId() != null) {
                            form = CreditFormFragment.newInstance(item.getPprId(), insuranceAgreementView.isChecked());
                        } else {
                            // An empty amount becomes 0 through EMPTY_PERIOD, and the period comes
                            // from getPeriod.
                            form = CreditFormFragment.newInstance(
                                    item.getId(),
                                    amountView.getDoubleValue() != null ? amountView.getDoubleValue() : EMPTY_PERIOD,
                                    getPeriod(),
                                    insuranceAgreementView.isChecked());
                        }
                        innerClick(form);
                    }
                }
            }
        }
    }

    private void sendRequestWithoutForm(CreditProduct item) {
        // Sends the application straight from this screen with the ppr id, amount, period,
        // insurance choice, product id and phone. The null and false arguments are passed as they
        // are, and the base class verify listener handles the reply.
        SendCreditFormRequest req = new SendCreditFormRequest(item.getPprId(), amountView.getDoubleValue(),
                getPeriod(), insuranceAgreementView.isChecked(), null, null, null,
                null, false, item.isWithoutForm(), item.getId(), creditProductsFragmentPhoneNumberField.getValue());
        req.addListener(getVerifyListener());
        sendRequest(req);
    }

    @Override
    public String getConfirmMessage() {
        return getString(R.string.unformal_application_complete);
    }


    /**
     * A hidden term picker yields a zero-length day period. Otherwise the picker's selection is
     * cast to a period.
     */
    private CreditProduct.Period getPeriod() {
        CreditProduct.Period period;
        if (termView.getVisibility() == View.GONE) {
            period = new CreditProduct.Period(EMPTY_PERIOD, CreditProduct.CreditProductPeriodType.DAY);
        } else {
            period = (CreditProduct.Period) termView.getSelectItem();
        }
        return period;
    }

    @Override
    public void onClick(View v) {
        // The contact button inside the content opens the contacts screen.
        innerClick(new ContactsFragment());
    }

    @Override
    public ViewState getViewState() {
        return viewsState;
    }

    //shows the "application already sent" error instead of the form
    @Override
    public boolean showCustomErrorDialog(CustomRequestException e, Request request,
                                            int listenerType) {
        // Only the already-sent code is handled here, and any other error goes to the base dialog.
        // Returning true reports the error as handled.
        if (e.getErrorCode() != ErrorHandler.REQUEST_ALREADY_SENT) {
            return super.showCustomErrorDialog(e, request, listenerType);
        }

        // The server message is used if present, with a stock text otherwise. setData then shows
        // it, because its error branch comes first.
        errorString = TextUtils.isEmpty(e.getMessage()) ?
                getString(R.string.loan_application_already_sent) : e.getMessage();
        setData();
        return true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Focus moves to the layout and the keyboard closes. Returning false leaves the editor's
        // default action handling in place.
        formLayout.requestFocus();
        UiUtils.hideKeyboard(getActivity());
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Products, error text and agreement are saved under the same keys onCreateView reads. The
        // main variant is saved only in its own mode.
        outState.putParcelableArrayList(PRODUCTS, products);
        outState.putString("saved_bundle_data", errorString);
        outState.putString("crragrr", agreement);
        if (isHavePprId)
            outState.putParcelable(MAIN_PRODUCT, mMainCreditVariant);
    }

    @Override
    public void onScreenView() {
        // Reports the credit list screen to analytics with no extra parameters.
        Analytics.onScreenView("screen_open_credit_list", null);
    }

    /**
     * Kept so the keyboard listener can be removed when the view is rebuilt and when the fragment
     * is destroyed.
     */
    private Unregistrar keyboardListener;

    private void unregisterKeyboardListener() {
        if (keyboardListener != null) {
            keyboardListener.unregister();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterKeyboardListener();
    }

    private void addKeyboardListener() {
        // Registers only when no listener is held and the fragment is attached to an activity.
        if (keyboardListener == null && getActivity() != null) {
            keyboardListener = KeyboardVisibilityEvent.registerEventListener(getActivity(), isOpen -> {
                // With the keyboard open, the margin is the content height minus the bottom of the
                // visible frame. Example: content height 2000 px and visible bottom 1200 px give a
                // margin of 800 px, which lifts the web view above the keyboard. A closed keyboard
                // gives 0.
                int marginKeyboard = 0;
                if (isOpen) {
                    Window window = getActivity().getWindow();
                    View contentView = window.getDecorView().findViewById(android.R.id.content);
                    Rect r = new Rect();
                    window.getDecorView().getWindowVisibleDisplayFrame(r);
                    marginKeyboard = contentView.getHeight() - r.bottom;
                }

                View root = getView();
                // The callback can arrive after the view is gone, so it stops when there is no
                // view.
                if (root == null) {
                    return;
                }
                View view = root.findViewById(R.id.webview);
                // The cast requires the web view's parent in the layout to be a RelativeLayout.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                params.bottomMargin = marginKeyboard;
                view.setLayoutParams(params);
            });
        }
    }
}
