/*
 * Builds a money transfer form for the TR_DP account type: payer account, recipient name and
 * phone, country and city autocompletes, an amount with currency, and read-only commission and
 * total fields. Picking a country clears the city and locks it while the country is empty. Picking
 * a city loads that city's currencies into the amount control. methodToPass, which the amount
 * control calls and which also runs after form creation, asks the server for a commission once a
 * city and an amount exist, and otherwise shows a local Commission. Every result passes through
 * showDpCommission, which stores it in dpCommission so it can be saved and restored across
 * recreation.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.TransferDpRequest;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.model.Commission;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.DpCountryAndCity;
import ru.taltavia.faktura.multibank.model.Order;
import ru.taltavia.faktura.multibank.model.forms.AccountComboboxType;
import ru.taltavia.faktura.multibank.model.forms.AccountsControl;
import ru.taltavia.faktura.multibank.model.forms.Callable;
import ru.taltavia.faktura.multibank.model.forms.DpAmountControl;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.ForeignPhoneControl;
import ru.taltavia.faktura.multibank.model.forms.SearchItemControl;
import ru.taltavia.faktura.multibank.model.forms.TextboxControl;
import ru.taltavia.faktura.multibank.model.forms.Validator;
import ru.taltavia.faktura.multibank.ui.adapter.ComboboxAdapter;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.ValidatorUtils;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.request.Request;

public class TransferDpFragment extends PaymentFragment implements Callable, SearchItemFragment.DpItemListener {

    /**
     * Bundle key for the last shown commission; onSaveInstanceState writes it and requestData
     * reads it back.
     */
    private static final String DP_COMM = "zkdpc";

    private AccountsControl from;
    private SearchItemControl country;
    private SearchItemControl city;
    private DpAmountControl amount;
    private TextboxControl commissionAmount;
    private TextboxControl totalAmount;

    /**
     * Set only by showDpCommission, which turns a null argument into new Commission(null), so it
     * is non-null after that method first runs.
     */
    private Commission dpCommission;

    @Override
    protected Order.Type getOrderType() {
        return Order.Type.TRANSFER_DP;
    }

    @Override
    public String getTitleName() {
        return getString(R.string.transfer_zolotaya_korona);
    }

    @Override
    protected void requestData(Bundle savedInstanceState) {
        super.requestData(savedInstanceState);
        // A restored commission lets onFormCreated show it again instead of sending a new
        // commission request.
        dpCommission = savedInstanceState == null ? null :
                (Commission) savedInstanceState.getParcelable(DP_COMM);
    }

    @Override
    protected void createForm() throws NoPayAccountsException {
        from = formLayout.addAccountsControl(Field.newCombobox("from", R.string.payment_from,
                AccountComboboxType.TR_DP, orderForm == null ? null : orderForm.getFrom(),
                order != null), this);

        from.setBigTitle();

        formLayout.addTitle(R.string.payment_recipient);
        Field payeeName = getPayeeFio(getContext(), orderForm == null ? null : orderForm.getToName());
        formLayout.addTextbox(payeeName);
        ForeignPhoneControl phone = new ForeignPhoneControl(getContext());
        phone.setFragment(this);
        formLayout.addControl(phone, getPhoneField(getContext(), orderForm == null ? null : orderForm
                .getToPhoneNumber()));

        // Country and city are required textbox fields; updateValue prefills them from the saved
        // order form.
        Field countryField = Field.newTextbox("countryCode", R.string.country_field,
                R.string.country_field_hint, null).setRequired(true);
        country = formLayout.addAutoComplete(countryField, "recent_search_DP_CO_set", this)
                .updateValue(orderForm == null ? null : orderForm.getToCountry());

        Field cityField = Field.newTextbox("cityCode", R.string.city_field,
                R.string.city_field_hint, null).setRequired(true);
        city = formLayout.addAutoComplete(cityField, "recent_search_DP_CI_set", this)
                .updateValue(orderForm == null ? null : orderForm.getToCity());

        amount = (DpAmountControl) formLayout.addControl(new DpAmountControl(getContext()),
                Field.newTextbox("amount", R.string.payment_sum,
                        R.string.empty,
                        orderForm == null ? null : orderForm.getSumS(), true,
                        true, true
                ));

        commissionAmount = formLayout.addTextbox(Field.newTextbox("commissionAmount",
                R.string.commission_sum,
                R.string.empty,
                null, true, true, true).setReadOnly(true));

        totalAmount = formLayout.addTextbox(Field.newTextbox("totalAmount",
                R.string.total_sum,
                R.string.empty,
                null, true, true, true).setReadOnly(true));


        // The currency list comes from the saved order's city and the preselected currency from
        // the order's target currency. Both are null for a new form; if the order has no city, the
        // currencies are null but the currency code is still passed.
        amount.setCurrenciesWithDefault(orderForm == null ? null : orderForm.getToCity()
                == null ? null : orderForm.getToCity().getCurrencies(), orderForm == null ?
                null : orderForm.getToCurrencyCode(), true);

        // A new country clears the city, since a city from the old country no longer applies, and
        // the city stays read-only while the country is empty.
        country.setCallable(() -> {
            formLayout.requestFocus();
            city.updateValue(null);
            city.setReadOnly(TextUtils.isEmpty(country.getValue()));
        });
        // If the selected item is not a DpCountryAndCity, including when nothing is selected, the
        // amount control gets null currencies.
        city.setCallable(() -> {
            formLayout.requestFocus();
            ComboboxAdapter.IItem item = city.getSelectItem();
            amount.setCurrencies(item instanceof DpCountryAndCity ? ((DpCountryAndCity) item).
                    getCurrencies() : null);
        });
        // Through Callable, changes to the amount call methodToPass so the commission is
        // recalculated.
        amount.setCallable(this);
        viewsState.setBtnText(R.string.btn_transfer);
    }

    @Override
    protected void onFormCreated() {
        super.onFormCreated();
        // Applies the country callable's lock rule to the prefilled country value.
        city.setReadOnly(TextUtils.isEmpty(country.getValue()));
        // A commission restored from saved state is shown as is; otherwise one is computed or
        // requested.
        if (dpCommission == null) {
            methodToPass();
        } else {
            showDpCommission(dpCommission);
        }
    }

    @Override
    public String getCountryCode() {
        return country == null ? null : country.getValue();
    }

    @Override
    public void currencyChange(Currency currency) {
    }

    @Override
    public void methodToPass() {
        // Skips work while formLayout reports it is updating, so intermediate values set during an
        // update send no commission requests.
        if (formLayout.isUpdating()) {
            return;
        }
        String c = city.getValue();
        Double a = amount.getDoubleValue();
        // With no city, or with an amount that does not parse, a local Commission built from the
        // amount (possibly null) is shown and nothing is sent.
        if (!TextUtils.isEmpty(c) && a != null) {
            // Blanks the commission and total fields while the server request is pending, so old
            // figures are not shown next to a new amount.
            showDpCommission(null);

            String fromVal = from.getValue();
            // If no payer account is selected yet, the control's first product id is used for the
            // commission query.
            String fromValue = TextUtils.isEmpty(fromVal) ? from.getFirstProductId() : fromVal;

            sendRequest(TransferDpRequest.getCommission(fromValue,
                    amount.getValue(), amount.getSelectedCurrencyCode(),
                    country.getValue(), c
            ).addListener(new CommissionListener(this)));
        } else {
            showDpCommission(new Commission(a));
        }
    }

    @Override
    protected Request createRequest() {
        return TransferDpRequest.pay(amount.getSelectedCurrencyCode(), formLayout, getTemplateId(),
                getPfmCategoryCode());
    }

    private void showDpCommission(Commission commission) {
        if (commission == null) {
            commission = new Commission(null);
        }

        // Commission and total are turned into strings by concatenation and written as new default
        // values of the read-only fields, together with their currencies.
        commissionAmount.setNewDefValue(commission.getCommissionAmount() + "");
        commissionAmount.setCurrency(commission.getCommissionCurrency());
        totalAmount.setNewDefValue(commission.getTotalAmount() + "");
        totalAmount.setCurrency(commission.getTotalCurrency());

        dpCommission = commission;
    }

    @Override
    public boolean showCustomErrorDialog(CustomRequestException ex, Request request, int listenerType) {
        switch (ex.getErrorCode()) {
            case ErrorHandler.SERVICE_FORM_HAS_BEEN_CHANGED:
                // The error details carry the updated commission under the same key
                // CommissionListener reads; returning true after the toast keeps the parent
                // handler from also handling the error.
                showDpCommission((Commission) ex.getDetails().getParcelable("json/getDpCommission"));
                UiUtils.showCenterToast(getContext(), R.string.commission_changed);
                return true;
            default:
                return super.showCustomErrorDialog(ex, request, listenerType);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        formLayout.requestFocus();
        super.onSaveInstanceState(outState);
        // The current commission is stored after the parent saves its state and is read back in
        // requestData.
        outState.putParcelable(DP_COMM, dpCommission);
    }

    /**
     * Returns null when there is no context. The name must match the DP name pattern and, after
     * trimming, contain a space, so "A B" passes and " AB " fails.
     */
    public static Field getPayeeFio(Context context, String payeeFio) {
        if (context == null) {
            return null;
        }
        Field payeeName = Field.newTextbox("payeeName", R.string.fio_recipient_short, R.string.fio_recipient_hint_dp, payeeFio).setRequired(true);
        payeeName.addValidator(ValidatorUtils.getNameDpPatternValidator(context));

        payeeName.addValidator(new Validator(Validator.ValidatorType.SPECIFIC, null, context.getString(R.string.check_value)) {
            @Override
            protected String specificValidate(String value) {
                return value.trim().contains(" ") ? null : getMessage();
            }
        });

        return payeeName;
    }

    public static Field getPhoneField(Context context, String phone) {
        if (context == null) {
            return null;
        }
        Field phoneField = Field.newPhone("payeePhoneNumber", R.string.phone_field,
                true).setDefValue(phone);
        // Counts only digit characters, so separators are ignored: "+7 (123) 45-67" has 8 digits
        // and passes, "123-45-6" has 6 and fails, and a null value counts 0 and fails.
        phoneField.addValidator(new Validator(Validator.ValidatorType.SPECIFIC, null, context.getString(R.string.check_value)) {
            @Override
            protected String specificValidate(String value) {
                int countDigits = 0;
                if (value != null) {
                    for (char ch : value.toCharArray()) {
                        countDigits += Character.isDigit(ch) ? 1 : 0;
                    }
                }
                return countDigits >= 8 ? null : getMessage();
            }
        });

        return phoneField;
    }

    protected static class CommissionListener extends OverContentRequestListener<TransferDpFragment> {

        CommissionListener(TransferDpFragment fragment) {
            super(fragment);
        }

        /**
         * Reads the Commission from the response bundle under "json/getDpCommission" and shows it
         * through showDpCommission, which also stores it for saving.
         */
        @Override
        public void setBundle(Bundle bundle) {
            fragment.showDpCommission((Commission) bundle.getParcelable(
                    "json/getDpCommission"));
        }
    }

    @Override
    protected String getAnalyticsCategory() {
        return "transfers";
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "screen_zk_pay";
    }
}
