/*
 * Builds one currency's page of a deposit-opening form: a deposit amount field, rate or period
 * info, and choices for the account that funds the deposit and, optionally, an initial payment, an
 * interest account and a return account. requestData gets the parent form and this currency's
 * term, then starts account loading through AccountsRequestHelper; when accounts arrive,
 * accountsLoaded hands control to checkForm. createForm reads defaults and limits from the term.
 * Each field change goes through onChangeEvent, which copies the current values into the term's
 * service term and tells the parent. onBtnClick validates and pushes the values once more before
 * navigating back.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.model.AdditionalFieldForCombobox;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.DepositOpenFormTerm;
import ru.taltavia.faktura.multibank.model.DepositOpenServiceForm;
import ru.taltavia.faktura.multibank.model.forms.AccountsControl;
import ru.taltavia.faktura.multibank.model.forms.AccountsRequestHelper;
import ru.taltavia.faktura.multibank.model.forms.Callable;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.TextboxControl;
import ru.taltavia.faktura.multibank.model.forms.ValidateControl;
import ru.taltavia.faktura.multibank.model.forms.Validator;
import ru.taltavia.faktura.multibank.ui.view.DepositAmountIntervalView;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.multibank.util.StringUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.request.Request;

/**
 * Ввод суммы вклада и выбор счетов
 */
public class DepositOpenFormTermFragment extends FormFragment
        implements ValidateControl.ChangeEventHost,
        DepositOpenFormFragment.OnDepositOpenFormChangeListener,
        AccountsRequestHelper.Host {

    /**
     * Written into the initial payment field when funding is deferred (see the callable in
     * createForm).
     */
    public static final String ZERO = "0";
    /**
     * Argument key for the Currency stored by newInstance and read back in checkTerm.
     */
    private static final String CURRENCY_TERM = "curTerm";
    /**
     * Field keys; onChangeEvent switches on these to decide how to react to a change.
     */
    private static final String AMOUNT_REQ_KEY = "amount";
    private static final String ENTRY_AMOUNT_REQ_KEY = "entryAmount";
    private static final String ACCOUNT_FOR_OPEN_REQ_KEY = "accountForOpen";
    /**
     * Value of the extra combobox entries ("add funds later", "open new account"), so a selected
     * entry can be told apart from a real account number.
     */
    private static final String EMPTY_VALUE = "-1";

    protected AccountsRequestHelper accountsHelper;
    /**
     * Set in requestData; checkTerm, setTitle and onChangeEvent dereference it, so they need
     * requestData to have run first.
     */
    private DepositOpenFormFragment target;
    private DepositOpenFormTerm openTerm;
    /**
     * When true, createForm adds no sum or min/max validators.
     */
    private boolean isOnlyOneSumForOpenMulti;
    private TextboxControl amount;
    /**
     * Stays null unless the term allows opening without the full amount; every use checks for
     * null.
     */
    private TextboxControl entryAmount;
    private AccountsControl accountForOpen;
    /**
     * Null when its combobox is not added in createForm, as is accountForReturn.
     */
    private AccountsControl accountForPercent;
    private AccountsControl accountForReturn;
    private TextView exchangeAmount;

    /**
     * Passes the parent form as target fragment with request code 42, and this page's currency as
     * an argument.
     */
    public static Fragment newInstance(DepositOpenFormFragment target, Currency openTerm) {
        Fragment f = new DepositOpenFormTermFragment();
        f.setTargetFragment(target, 42);

        Bundle b = new Bundle();
        b.putParcelable(CURRENCY_TERM, openTerm);
        f.setArguments(b);
        return f;
    }

    /**
     * Account loading starts only if checkTerm finds a term; otherwise checkTerm has already
     * navigated back.
     */
    @Override
    protected void requestData(Bundle savedInstanceState) {
        viewsState.setBtnText(R.string.continue_btn);
        target = (DepositOpenFormFragment) getTargetFragment();
        if (checkTerm()) {
            accountsHelper = new AccountsRequestHelper(this, savedInstanceState);
            accountsHelper.checkAccounts();
        }
    }

    /**
     * The parent form changed, so the term is fetched again and the form is cleared and rebuilt.
     */
    @Override
    public void onFormChange() {
        if (checkTerm()) {
            formLayout.clearForm();
            checkForm();
        }
    }

    @Override
    public void onFormChangeHideProgress() {
        viewsState.progressHide();
    }

    @Override
    public void onFormChangeShowProgress() {
        viewsState.progressShow();
    }

    /**
     * Arguments come from newInstance. If they hold no currency, openTerm keeps its previous
     * value. If no term can be found, it navigates back and returns false so callers stop.
     */
    protected boolean checkTerm() {
        Currency term = getArguments().getParcelable(CURRENCY_TERM);
        if (term != null) {
            openTerm = target.getDepositOpenTerm(term);
            isOnlyOneSumForOpenMulti = target.isOnlyOneSumForOpenMulti();
        }
        if (openTerm == null) {
            onBackPressed();
            return false;
        } else
            return true;
    }

    @Override
    public void setTitle() {
        target.setTitle();
    }

    /**
     * No request of its own; form data comes from the term and the accounts helper.
     */
    @Override
    protected Request createRequest() {
        return null;
    }

    @Override
    protected void createForm() throws NoPayAccountsException {
        final Double selectedDepositAmount = openTerm.getSelectedDepositAmount();
        Currency selectedDepositCurrency = openTerm.getCurrency();
        boolean sumStatic = openTerm.hasStaticDepositAmount();

        Field field;
        // Prefills with String.valueOf of the selected amount, e.g. 1000.0 becomes "1000.0".
        // addChangeEvent makes edits reach onChangeEvent under AMOUNT_REQ_KEY.
        field = Field.newTextbox(AMOUNT_REQ_KEY, R.string.general_deposit_sum, R.string.empty
                , selectedDepositAmount == null ? null : String.valueOf(selectedDepositAmount)
                , true, false, true).addChangeEvent();

        String hint = null;
        Double minDepositAmount = openTerm.getMinDepositAmount();
        Double maxDepositAmount = openTerm.getMaxDepositAmount();
        Currency minDepositCurrency = openTerm.getMinDepositCurrency();
        Currency maxDepositCurrency = openTerm.getMaxDepositCurrency();

        // Min and max are enforced only when their currency equals the deposit currency. A minimum
        // given in another currency still appears in the hint but is not validated.
        if (selectedDepositCurrency != null && !isOnlyOneSumForOpenMulti) {
            field.addValidator(Validator.SUM_VALIDATOR);

            if (selectedDepositCurrency.equals(minDepositCurrency) && minDepositAmount != null)
                field.addValidator(Validator.minValue(minDepositAmount));

            if (selectedDepositCurrency.equals(maxDepositCurrency) && maxDepositAmount != null)
                field.addValidator(Validator.maxValue(maxDepositAmount));
        }
        // A fixed sum makes the field read-only with no hint; otherwise the hint shows the allowed
        // from–to range.
        if (sumStatic) {
            field.setReadOnly(true);
        } else {
            hint = StringUtils.generateFromToAmountsWithDash(getContext(), minDepositAmount, minDepositCurrency, maxDepositAmount, maxDepositCurrency);
        }
        amount = formLayout.addTextbox(field, this);
        amount.setCurrency(selectedDepositCurrency);
        amount.setErrorHint(hint);

        // Periods take precedence: the rate line is shown only when there are no periods.
        if (openTerm.getPeriods() != null) {
            formLayout.addTitle(R.string.terms_of_deposit);
            DepositAmountIntervalView view = new DepositAmountIntervalView(getContext());
            view.setAmountInterval(null, openTerm.getCurrency(),
                    openTerm.getPeriods(), R.string.period_of_deposit_floating);
            formLayout.addViewWithPadding(view);
        } else if (openTerm.getRate() != null) {
            View view = View.inflate(getContext(), R.layout.text_with_padding, null);
            TextView text = view.findViewById(R.id.text);
            text.setText(getString(R.string.your_rate, NumberUtils.formatPercent(openTerm.getRate())));
            formLayout.addView(view);
        }

        boolean canOpenWithoutFullAmount = openTerm.isCanOpenWithoutFullAmount();

        if (canOpenWithoutFullAmount) {
            formLayout.addTitle(R.string.transfer_to_deposit);
        }

        // The label depends on whether the payment section title was added above.
        field = Field.newCombobox(ACCOUNT_FOR_OPEN_REQ_KEY,
                canOpenWithoutFullAmount
                        ? R.string.transfer_from_account
                        : R.string.transfer_to_deposit_from_account
                , openTerm.getAccountsForOpen(), true, openTerm.getSelectedAccountForOpen());
        // Adds an "add funds later" entry with EMPTY_VALUE, only when partial opening is allowed.
        AdditionalFieldForCombobox fieldEmpty = canOpenWithoutFullAmount
                ? new AdditionalFieldForCombobox(EMPTY_VALUE, getString(R.string.add_funds_to_deposit_later))
                : null;

        accountForOpen = formLayout.addAccountsControl(field, this, fieldEmpty, true);
        if (!canOpenWithoutFullAmount) accountForOpen.setBigTitle();

        if (canOpenWithoutFullAmount) {
            // Prefill order: the term's entry amount; else, for a fixed sum, the minimum amount;
            // else empty.
            field = Field.newTextbox(ENTRY_AMOUNT_REQ_KEY, R.string.sum_of_initial_payment, R.string.empty
                    , openTerm.getEntryAmount() == null
                            ? sumStatic
                                ? String.valueOf(minDepositAmount)
                                : null
                            : String.valueOf(openTerm.getEntryAmount())
                    , true, false, true);
            if (!isOnlyOneSumForOpenMulti) field.addValidator(Validator.SUM_VALIDATOR);
            // Fails when the initial payment exceeds the deposit amount. For example, amount 5000
            // and payment 6000 give the message; if either is empty, it passes.
            field.addValidator(new Validator(Validator.ValidatorType.SPECIFIC, null,
                    getString(R.string.initial_payment_more_than_deposit)) {
                @Override
                protected String specificValidate(String value) {
                    Double amountDouble = amount.getDoubleValue();
                    Double entryAmountDouble = entryAmount.getDoubleValue();
                    if (amountDouble != null && entryAmountDouble != null
                            && entryAmountDouble > amountDouble) {
                        return getMessage();
                    }
                    return null;
                }
            });
            entryAmount = formLayout.addTextbox(field, this);
            entryAmount.setCurrency(selectedDepositCurrency);
        }

        View view = View.inflate(getContext(), R.layout.text_hint_with_padding, null);
        exchangeAmount = view.findViewById(R.id.text);
        formLayout.addView(view);

        if (target.isCapitalizationOnOtherAccount() && openTerm.hasAccountsForPercent()) {
            field = Field.newCombobox(null, R.string.account_for_interest_payment,
                    openTerm.getAccountsForPercent(), true, openTerm.getSelectedAccountForPercent());

            fieldEmpty = openTerm.isCanOpenPercentAccount()
                    ? new AdditionalFieldForCombobox(EMPTY_VALUE, getString(R.string.open_new_account))
                    : null;

            accountForPercent = formLayout.addAccountsControl(field, this, fieldEmpty, false);
            accountForPercent.setBigTitle();
        }

        if (openTerm.hasAccountsForReturn()) {
            field = Field.newCombobox(null, R.string.account_for_deposit_return,
                    openTerm.getAccountsForReturn(), true, openTerm.getSelectedAccountForReturn());

            fieldEmpty = openTerm.isCanOpenReturnAccount()
                    ? new AdditionalFieldForCombobox(EMPTY_VALUE, getString(R.string.open_new_account))
                    : null;

            accountForReturn = formLayout.addAccountsControl(field, this, fieldEmpty, false);
            accountForReturn.setBigTitle();
        }

        // If "add funds later" is chosen, the initial payment is locked at ZERO and the exchange
        // hint is cleared. Handing it to accountForOpen lets selection changes trigger it.
        Callable call = () -> {
                if (entryAmount != null) {
                    entryAmount.setReadOnly(EMPTY_VALUE.equals(accountForOpen.getValue()));
                    if (entryAmount.isReadOnly()) {
                        entryAmount.setValue(ZERO);
                        // скрываю суммы при условиях пополнения после открытия
                        exchangeAmount.setText(null);
                    }
                }
        };
        accountForOpen.setCallable(call);

        // Also run once from the current thread's looper after a 2 ms delay, so the initial
        // selection is reflected too.
        new Handler().postDelayed(call::methodToPass, 2);
    }

    /**
     * True only when the deposit currency is known, the funding account's currency differs from
     * it, and a non-zero sum is filled in. That sum is the initial payment when its field exists,
     * otherwise the deposit amount. For example, a deposit in one currency funded from an account
     * in another with payment 100 gives true; the same currency gives false.
     */
    private boolean needRequestExchangeAmount() {
        boolean result = true;

        // поле "Сумма первоначального взноса:"
        boolean isFillEntryAmount = 
                entryAmount != null && entryAmount.getDoubleValue() != null && !NumberUtils.isZero(entryAmount.getDoubleValue());

        // поле "Сумма вклада:"
        boolean isFillAmount = 
                entryAmount == null && amount.getDoubleValue() != null && !NumberUtils.isZero(amount.getDoubleValue());

        if (openTerm.getCurrency() == null || openTerm.getCurrency().equals(accountForOpen.getCurrency())
              || !(isFillEntryAmount || isFillAmount)) {
            result = false;
        }
        return result;
    }

    @Override
    public boolean stealNextAction(boolean isValid) {
        return formLayout.stealNextAction(isValid, getActivity());
    }

    @Override
    public void onChangeEvent(String key, boolean isValid) {
        DepositOpenServiceForm.Term term = openTerm.getServiceTerm();

        if (key != null) {
            switch (key) {
                case AMOUNT_REQ_KEY:
                    // The term's starting amount, or 0 without a term. The payment follows the
                    // amount only while it is empty or still equals this value. For example, with
                    // start 10000 and payment 10000, changing the amount to 15000 also sets the
                    // payment to 15000; a hand-typed 12000 is kept.
                    double initAmount = 0.0;
                    if (term != null && term.getAmount() != null) {
                        initAmount = term.getAmount().doubleValue();
                    }
                    if (entryAmount != null && !entryAmount.isReadOnly()
                    // равенство первоначального взноса изначальному значению минимальной суммы вклада ниже
                            && (entryAmount.isEmpty() || entryAmount.getDoubleValue() == null
                                || NumberUtils.equals(entryAmount.getDoubleValue(), initAmount)) // для обновления первоначального взноса, если он еще не установлен руками или равен изначальной минсумме вклада
                            ) {
                        entryAmount.setValue(amount.getValue());
                    }
                    break;
                case ENTRY_AMOUNT_REQ_KEY:
                case ACCOUNT_FOR_OPEN_REQ_KEY:
                    // For these keys, isValid is replaced by whether an exchange amount must be
                    // requested, and the cached exchange amount is reset.
                    isValid = needRequestExchangeAmount();
                    openTerm.setExchangeAmount(null);
                    break;
            }
        }

        if (isValid) formLayout.requestFocus();

        // Without a service term nothing is stored and the parent is not notified. A read-only
        // payment (deferred funding) is stored as null.
        if (term != null) {
            Double amountDouble = amount.getDoubleValue();

            Double entryAmountDouble = null;
            if (entryAmount != null && !entryAmount.isReadOnly()) {
                entryAmountDouble = entryAmount.getDoubleValue();
            }

            Currency currency = accountForOpen.getCurrency();
            String accountForOpenNumber = accountForOpen.getValue();

            String accountForPercentNumber = null;
            if (accountForPercent != null) accountForPercentNumber = accountForPercent.getValue();

            String accountForReturnNumber = null;
            if (accountForReturn != null) accountForReturnNumber = accountForReturn.getValue();

            term.setData(amountDouble, entryAmountDouble, currency, accountForOpenNumber,
                    accountForPercentNumber, accountForReturnNumber);

            target.onChangeEventFromInnerPage(isValid);
        }
    }

    @Override
    public boolean isUpdatingForm() {
        return formLayout.isUpdating();
    }

    /**
     * btnClick does not raise onChangeEvent, so it is called here with a null key: the key switch
     * is skipped and only the values are pushed to the term. If the parent still has requests
     * listed, the page stays open.
     */
    @Override
    public void onBtnClick() {
        if (!validate()) return;
        formLayout.requestFocus();
        /* событие btnClick не вызовет событие onChangeEvent для fragment, поэтому вызываем
         * его вручную для заполнения полей в {@link DepositOpenFormTerm} */
        if (target.getRequestList() == null || target.getRequestList().isEmpty()) {
            onChangeEvent(null, false);
            onBackPressed();
        }
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_open_deposit_currency", null);
    }

    /**
     * Ignores errorMsgId and moves straight on to checkForm.
     */
    @Override
    public void accountsLoaded(int errorMsgId) {
        checkForm();
    }

    /**
     * Null until requestData has created the helper, which happens only when checkTerm succeeds.
     */
    @Override
    public AccountsRequestHelper getAccountsRequestHelper() {
        return accountsHelper;
    }
}
