/*
 * Builds a deposit-opening form from a DepositOpenForm sent by the server, keeps the server
 * updated as the user edits it, and finally submits the open request. requestData loads the form,
 * or restores it from saved state, and OpenFormRequestListener stores it, sets the title and calls
 * checkForm. createForm turns the form into controls on formLayout and keeps them in fields.
 * getServiceForm reads those controls back into the service form that both change-event and open
 * requests send. When the server returns a changed form, as a change-event reply or as a
 * DEPOSIT_FORM_HAS_BEEN_CHANGED error, changeForm swaps it in, rebuilds the layout and notifies
 * fragments implementing OnDepositOpenFormChangeListener.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.DepositOpenFormRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.OpenDepositRequest;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.datamanager.NoValidFormException;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.DepositOpenForm;
import ru.taltavia.faktura.multibank.model.DepositOpenFormOption;
import ru.taltavia.faktura.multibank.model.DepositOpenFormTerm;
import ru.taltavia.faktura.multibank.model.DepositOpenServiceForm;
import ru.taltavia.faktura.multibank.model.DepositProductsFilter;
import ru.taltavia.faktura.multibank.model.forms.CheckboxControl;
import ru.taltavia.faktura.multibank.model.forms.ComboboxControl;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.model.forms.TextboxControl;
import ru.taltavia.faktura.multibank.model.forms.ValidateControl;
import ru.taltavia.faktura.multibank.model.forms.Validator;
import ru.taltavia.faktura.multibank.ui.view.DepositOpenFormCurrenciesView;
import ru.taltavia.faktura.multibank.ui.view.DepositOpenFormCurrencyView;
import ru.taltavia.faktura.multibank.ui.view.DrawerMenuHelper;
import ru.taltavia.faktura.multibank.ui.view.DrawerMenuLayout;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.StringUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.request.Request;

public class DepositOpenFormFragment extends FormFragment implements
        ValidateControl.ChangeEventHost, View.OnClickListener,
        DepositOpenFormCurrenciesView.ValidateDepositCurrencies,
        TextView.OnEditorActionListener {
    /**
     * Request keys that tag controls so onChangeEvent can tell which control fired.
     * ADD_FIELD_REQ_KEY also marks the extra fields attached to options, so getServiceForm sends
     * them as option values rather than as checkboxes.
     */
    private static final String CAPITALIZATION_REQ_KEY = "capitalization";
    private static final String INNER_PAGE_REQ_KEY = "i_p_r_k";
    private static final String ADD_FIELD_REQ_KEY = "f_r_k_f_chbx";

    /**
     * Read from the arguments in requestData and sent with every change-event and open request.
     */
    private long productId;
    /**
     * Null until the first load finishes; replaced by changeForm and written to saved state in
     * onSaveInstanceState.
     */
    private DepositOpenForm form;
    private ComboboxControl office;
    /**
     * Flat list in layout order: each option checkbox, followed directly by its extra field when
     * the option has one. Null when the form has no options.
     */
    @Nullable
    private List<ValidateControl> options;
    /**
     * Stays null for non-time (savings) deposits, so getServiceForm sends a null period.
     */
    @Nullable
    private ValidateControl period;
    @Nullable
    private CheckboxControl agreement;
    @Nullable
    private ValidateControl capitalization;
    @Nullable
    private DepositOpenFormCurrenciesView currenciesView;

    private static final String PRODUCT = "dproduct";
    private static final String CURRENCY_POSITION = "prod_curr_pos";
    private static final String SAVED_FORM = "saved_form";
    private static final String HIDE_PREV_PAGE_ON_SUCCESS = "h_prev_page";

    /**
     * currencyPos is passed on to DepositOpenFormRequest. hidePrevPage makes
     * getBackStepCountAfterConfirm return 2.
     */
    public static Fragment newInstance(long productId, String currencyPos, boolean hidePrevPage) {
        DepositOpenFormFragment f = new DepositOpenFormFragment();
        Bundle args = new Bundle();
        args.putLong(PRODUCT, productId);
        args.putString(CURRENCY_POSITION, currencyPos);
        args.putBoolean(HIDE_PREV_PAGE_ON_SUCCESS, hidePrevPage);
        f.setArguments(args);
        return f;
    }

    @Override
    protected void requestData(Bundle savedInstanceState) {
        Bundle args = getArguments();
        productId = args.getLong(PRODUCT);
        // The assignment inside the condition restores a saved form. A network load happens only
        // when there is no saved state, or the state holds no form.
        if (savedInstanceState == null || (form = savedInstanceState.getParcelable(SAVED_FORM)) == null) {
            String currencyPosition = args.getString(CURRENCY_POSITION);
            sendRequest(new DepositOpenFormRequest(productId, currencyPosition)
                    .addListener(new OpenFormRequestListener(this)));
        }
        viewsState.setBtnText(R.string.open_deposit);
    }

    @Override
    public void setTitle() {
        // Falls back to the generic title while the form is still loading.
        setTitle(form == null ? getString(R.string.open_deposit) :
                getString(R.string.open_product_name, form.getName()));
    }

    @Override
    protected void createForm() throws NoPayAccountsException, NoValidFormException {
        // A missing form, or one that cannot be opened, aborts building with a message telling the
        // user to contact the bank.
        if (form == null || !form.canOpen()) {
            throw new NoValidFormException(getString(R.string.to_open_deposit_contact_your_bank));
        }

        if (form.isTime()) {
            // The error flag is read from the old control before it is replaced, so a rebuilt
            // control can be revalidated and a shown error stays visible.
            boolean errorShown = period != null && period.hasError();
            if (form.getPeriods() != null && !form.getPeriods().isEmpty()) {
                Field periods = Field.newCombobox(R.string.choose_deposit_period,
                        form.getPeriods(), true, form.getPeriod());
                // With one period the combobox is read-only. With more, a "select value"
                // placeholder is inserted at index 0 of the form's own period list.
                if (form.getPeriods().size() == 1) {
                    periods.setReadOnly(true).setName(getString(R.string.deposit_period_in_days));
                } else {
                    form.getPeriods().add(0, new SelectItem(R.string.select_value));
                }
                //noinspection ConstantConditions
                period = formLayout.addCombobox(periods.addChangeEvent(), this);
            } else {
                // Without a period list, a free text box is used and bounded by the min/max
                // periods.
                Field field = Field.newTextbox(R.string.enter_deposit_period,
                        form.getPeriod(), false, true, true);
                // periodsList is the range text for the error hint. When min equals max, for
                // example 30 and 30, the field becomes read-only with default "30" and the hint is
                // dropped.
                String periodsList = StringUtils.generateFromTo(getContext(), form.getMinPeriod(), form.getMaxPeriod());
                if (form.getMaxPeriod() != null) {
                    field.addValidator(Validator.maxValue(String.valueOf(form.getMaxPeriod())));
                    if (form.getMinPeriod() != null
                            && form.getMinPeriod().intValue() == form.getMaxPeriod().intValue()) {
                        field.setReadOnly(true).setName(getString(R.string.deposit_period_in_days))
                                .setDefValue(String.valueOf(form.getMinPeriod()));
                        periodsList = null;
                    }
                }
                // Without a minimum, the period must still be at least 1.
                if (form.getMinPeriod() == null) {
                    field.addValidator(Validator.minValue("1"));
                } else {
                    field.addValidator(Validator.minValue(String.valueOf(form.getMinPeriod())));
                }
                //noinspection ConstantConditions
                period = formLayout.addTextbox(field
                        .addChangeEvent(), this);
                //noinspection ConstantConditions
                ((TextboxControl) period).getEditText().setOnEditorActionListener(this);
                if (periodsList != null) {
                    period.setErrorHint(getString(R.string.value_period_in_days, periodsList));
                }
            }
            if (errorShown) {
                //noinspection ConstantConditions
                period.validate();
            }
        } else {
            // Savings deposits show a read-only label in place of a period choice.
            Field periods = Field.newTextbox(
                    R.string.deposit_period, getString(R.string.deposit_type_savings), false, false, false)
                    .setReadOnly(true);
            //noinspection ConstantConditions
            formLayout.addTextbox(periods);
            period = null;
        }

        // This local list shadows the options field, which holds the created controls.
        List<DepositOpenFormOption> options = form.getOptions();
        if (options != null && !options.isEmpty()) {
            this.options = new ArrayList<>(options.size());
            for (DepositOpenFormOption option : options) {
                this.options.add(formLayout.addCheckbox(option, this));
                if (option.getField() != null) {
                    // The extra field is added right after its checkbox and tagged with
                    // ADD_FIELD_REQ_KEY. getServiceForm walks the list in this same order.
                    ValidateControl addition = formLayout.addRow(option.getField().setReqKey(ADD_FIELD_REQ_KEY), this);
                    //noinspection ConstantConditions
                    this.options.add(addition);
                    if (addition instanceof TextboxControl) {
                        //noinspection ConstantConditions
                        ((TextboxControl)addition).getEditText().setOnEditorActionListener(this);
                    }
                }
            }
        } else {
            this.options = null;
        }

        // Read-only when there is only one choice. The CAPITALIZATION_REQ_KEY tag makes changes
        // revalidate the currencies view.
        if (form.getCapitalizationList() != null && !form.getCapitalizationList().isEmpty()) {
            //noinspection ConstantConditions
            capitalization = formLayout.addCombobox(
                    Field.newCombobox(
                            CAPITALIZATION_REQ_KEY,
                            R.string.deposit_interest_payout,
                            form.getCapitalizationList(),
                            true,
                            form.getCapitalization()
                    ).setReadOnly(form.getCapitalizationList().size() == 1),
                    this
            );
        } else {
            capitalization = null;
        }

        // The office combobox gets the form's office id, as a string, as its default, and is
        // checked against the loaded office list. It is read-only when there is only one office.
        if (form.getOffices() != null && !form.getOffices().isEmpty()) {
            //noinspection ConstantConditions
            office = formLayout.addCombobox(Field.newCombobox(R.string.bank_branch, true)
                            .setReadOnly(form.getOffices().size() == 1),
                    this);
            //noinspection ConstantConditions
            office.setNewDefValue(form.getOfficeId() == null ? null : String.valueOf(form.getOfficeId()))
                    .validateLoadedData(form.getOffices());
            formLayout.addView(UiUtils.getSpace(getContext(), Metrics.EDGE_MARGIN));
        } else {
            office = null;
        }

        // Null terms count as zero, so no currencies view is created.
        final int termSize = form.getTerms() == null ? 0 : form.getTerms().size();
        if (termSize > 0) {
            // Same error-carrying step as for the period: a new view replaces the old one, and it
            // is revalidated if the old one showed an error.
            boolean errorShown = currenciesView != null && currenciesView.hasError();
            currenciesView = new DepositOpenFormCurrenciesView(getContext());
            currenciesView.setHost(this);
            // One view per term. Clicking a view opens that term's inner page through onClick.
            for (DepositOpenFormTerm term : form.getTerms()) {
                DepositOpenFormCurrencyView view = currenciesView.addTerm();
                view.setOnClickListener(this);
                view.setData(term);
            }
            formLayout.addView(currenciesView);
            if (errorShown) {
                //noinspection ConstantConditions
                currenciesView.validate();
            }
        } else {
            currenciesView = null;
        }

        // The agreement is always added last. getServiceForm reads it without a null check, so
        // createForm must have run first.
        agreement = formLayout.addCheckbox(Field.newAgreement(form.getAgreementText(), form.getAgreementValue()), this);
        //noinspection ConstantConditions
        agreement.setValidateText(getString(R.string.deposit_agree_warning));
        formLayout.addTopAndBottomPadding(agreement);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // On Done, focus moves to the layout and the keyboard hides. Returning false leaves the
        // event unconsumed.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            //noinspection ConstantConditions
            formLayout.requestFocus();
            UiUtils.hideKeyboard(getActivity());
        }
        return false;
    }

    @Override
    public void onClick(@NonNull View view) {
        //noinspection ConstantConditions
        formLayout.requestFocus();
        // while requests are running only the keyboard is hidden
        if (requestList != null && !requestList.isEmpty()) {
            UiUtils.hideKeyboard(getActivity());
            return;
        }

        // Only currency views open an inner page; it gets this fragment as host and the clicked
        // term's currency.
        if (view instanceof DepositOpenFormCurrencyView) {
            innerClick(DepositOpenFormTermFragment.newInstance(this,
                    ((DepositOpenFormCurrencyView) view).getDepositOpenFormTerm().getCurrency()));
        }
    }

    @Nullable
    public DepositOpenFormTerm getDepositOpenTerm(Currency currency) {
        // Returns null before the form has loaded.
        return form == null ? null : form.getTerm(currency);
    }

    @Override
    public boolean isCapitalizationOnOtherAccount() {
        // True only when the selected capitalization value equals the OTHER_ACCOUNT enum constant
        // name.
        return capitalization != null &&
                DepositProductsFilter.Capitalization.OTHER_ACCOUNT.name().equals(capitalization.getValue());
    }

    @Override
    public boolean isOnlyOneSumForOpenMulti() {
        return form != null && form.isOnlyOneSumForOpenMulti();
    }

    @Override
    public boolean stealNextAction(boolean nextAllowed) {
        //noinspection ConstantConditions
        return formLayout.stealNextAction(nextAllowed, getActivity());
    }

    /**
     * Called from the inner term page. The INNER_PAGE_REQ_KEY makes the currencies view refresh
     * before any request is sent.
     */
    public void onChangeEventFromInnerPage(boolean makeRequest) {
        onChangeEvent(INNER_PAGE_REQ_KEY, makeRequest);
    }

    @Override
    public void onChangeEvent(@Nullable String from, boolean makeRequest) {
        // A null source skips the local updates but can still send a request.
        if (from != null) {
            switch (from) {
                case CAPITALIZATION_REQ_KEY:
                    if (currenciesView != null) {
                        currenciesView.validateIfHasError();
                    }
                    break;
                case INNER_PAGE_REQ_KEY: {
                    if (currenciesView != null) {
                        currenciesView.update();
                    }
                    break;
                }
            }
        }
        // Without makeRequest, only local updates happen. Otherwise the current service form goes
        // to the server, and ChangeEventRequestListener passes the reply to changeForm.
        if (!makeRequest) {
            return;
        }
        Request request = OpenDepositRequest.changeEvent(productId, getServiceForm());
        request.addListener(new ChangeEventRequestListener(this));
        //noinspection ConstantConditions
        sendRequest(request);
    }

    @Override
    public boolean showCustomErrorDialog(
            @NonNull CustomRequestException ex,
            @NonNull Request failedRequest,
            int listenerType
    ) {
        // A changed-form error carries the new form in its details under "saved_bundle_data". The
        // form is rebuilt, a toast is shown, and returning true marks the error as handled. Other
        // codes go to the superclass.
        switch (ex.getErrorCode()) {
            case ErrorHandler.DEPOSIT_FORM_HAS_BEEN_CHANGED:
                DepositOpenForm extraData = ex.getDetails().getParcelable("saved_bundle_data");
                changeForm(extraData);
                UiUtils.showCenterToast(getContext(), R.string.data_from_changed);
                break;
            default:
                return super.showCustomErrorDialog(ex, failedRequest, listenerType);
        }
        return true;
    }

    @Override
    public boolean isUpdatingForm() {
        //noinspection ConstantConditions
        return formLayout.isUpdating();
    }

    @Override
    protected Request createRequest() {
        // The open request sends the same service form that change events use.
        return OpenDepositRequest.open(productId, getServiceForm());
    }

    @NonNull
    protected DepositOpenServiceForm getServiceForm() {
        // Fills the form's service form with the current control values. Options are cleared and
        // then re-added from the controls. For example, [checkbox A, extra field, checkbox B]
        // gives addOption(A), addValueToOption(field value), addOption(B).
        DepositOpenServiceForm result = form.getServiceForm();
        result.setPeriod(period == null ? null : period.getValue());
        result.setCapitalization(capitalization == null ? null : capitalization.getValue());
        result.setOfficeId(office == null ? null : office.getValueId());
        result.setAgreement(agreement.getValue());
        result.clearOptions();
        if (options != null && !options.isEmpty()) {
            for (ValidateControl option : options) {
                if (ADD_FIELD_REQ_KEY.equals(option.getReqKey())) {
                    result.addValueToOption(option.getValue());
                } else if (option instanceof CheckboxControl) {
                    result.addOption(((CheckboxControl)option).getReqKey(), ((CheckboxControl)option).isChecked());
                }
            }
        }
        return result;
    }

    private void changeForm(@Nullable DepositOpenForm extraData) {
        // A null replacement is ignored, and the current form stays on screen.
        if (extraData == null) {
            return;
        }
        // Merging happens only when both the old and the new form have terms.
        if (extraData.getTerms() != null && form.getTerms() != null) {
            // carry the current form's service data over into the new one
            DepositOpenServiceForm fromChange = extraData.getServiceForm();
            DepositOpenServiceForm fromForm = form.getServiceForm();
            fromChange.merge(fromForm);
        }
        // The layout is cleared before checkForm, so rebuilt controls do not stack on the old
        // ones. Listener fragments are then told the form changed.
        form = extraData;
        //noinspection ConstantConditions
        formLayout.clearForm();
        checkForm();
        actionWithFormChangeListener(OnDepositOpenFormChangeListener.ON_FORM_CHANGE);
    }

    @Override
    public int getBackStepCountAfterConfirm() {
        Bundle args = getArguments();
        // Returns 2 back steps instead of 1 when the fragment was created with hidePrevPage;
        // missing arguments give 1.
        return args != null && args.getBoolean(HIDE_PREV_PAGE_ON_SUCCESS) ? 2 : 1;
    }

    @NonNull
    @Override
    public String getConfirmMessage() {
        return getString(R.string.application_complete,
                getString(R.string.application_complete_go_to));
    }

    @Nullable
    @Override
    public String getClickableSpanText() {
        // The link text is offered only when DOCS_ORDER is positive. onSpanClick then selects that
        // drawer item.
        return DrawerMenuHelper.DOCS_ORDER > 0 ? getString(R.string.application_complete_go_to) : null;
    }

    @Override
    public void onSpanClick() {
        DrawerMenuLayout drawerMenu = getDrawerMenu();
        if (drawerMenu != null) {
            drawerMenu.setSelectedItem(DrawerMenuHelper.DOCS_ORDER);
        }
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_open_deposit", null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the form lets requestData skip the network load when the fragment is recreated.
        outState.putParcelable(SAVED_FORM, form);
    }

    @Override
    protected void addProgress() {
        super.addProgress();
        // Showing progress is mirrored to listener fragments. ChangeEventRequestListener sends the
        // matching hide when its swipe refreshing ends.
        actionWithFormChangeListener(OnDepositOpenFormChangeListener.ON_SHOW_PROGRESS);
    }

    protected void actionWithFormChangeListener(int action) {
        // With no fragment list nothing happens. Each fragment implementing the interface gets the
        // callback, and unknown action codes are ignored.
        List<Fragment> fragments = getActivityFragments();
        if (fragments == null) {
            return;
        }
        for (Fragment fragment : fragments) {
            if (fragment instanceof OnDepositOpenFormChangeListener) {
                switch (action) {
                    case OnDepositOpenFormChangeListener.ON_HIDE_PROGRESS:
                        ((OnDepositOpenFormChangeListener)fragment).onFormChangeHideProgress();
                        break;
                    case OnDepositOpenFormChangeListener.ON_SHOW_PROGRESS:
                        ((OnDepositOpenFormChangeListener)fragment).onFormChangeShowProgress();
                        break;
                    case OnDepositOpenFormChangeListener.ON_FORM_CHANGE:
                        ((OnDepositOpenFormChangeListener)fragment).onFormChange();
                        break;
                }
            }
        }
    }

    @UiThread
    public interface OnDepositOpenFormChangeListener {
        /**
         * Action codes passed to actionWithFormChangeListener.
         */
        int ON_FORM_CHANGE = 0;
        int ON_SHOW_PROGRESS = 1;
        int ON_HIDE_PROGRESS = 2;
        void onFormChange();
        void onFormChangeShowProgress();
        void onFormChangeHideProgress();
    }

    /**
     * Handles change-event replies. The new form is read from the bundle and handed to changeForm,
     * which ignores null.
     */
    protected static class ChangeEventRequestListener
            extends OverContentRequestListener<DepositOpenFormFragment> {
        ChangeEventRequestListener(DepositOpenFormFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(@NonNull Bundle bundle) {
            DepositOpenForm form = bundle.getParcelable("json/depositOpenFormChangeEvent");
            fragment.changeForm(form);
        }

        @Override
        protected void removeSwipeRefreshing() {
            super.removeSwipeRefreshing();
            fragment.actionWithFormChangeListener(OnDepositOpenFormChangeListener.ON_HIDE_PROGRESS);
        }
    }

    /**
     * Handles the first form load. It writes the form field directly, then updates the title
     * before calling checkForm.
     */
    protected static class OpenFormRequestListener
            extends InsteadOfContentRequestListener<DepositOpenFormFragment> {
        OpenFormRequestListener(DepositOpenFormFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(@NonNull Bundle bundle) {
            fragment.form = bundle.getParcelable("json/depositOpenForm");
            fragment.setTitle();
            fragment.checkForm();
        }
    }
}
