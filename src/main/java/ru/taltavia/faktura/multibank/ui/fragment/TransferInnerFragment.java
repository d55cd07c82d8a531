/*
 * Runs one two-account transfer form (source, destination, sum) for several operation kinds,
 * chosen by the Section name stored in the fragment arguments: own transfers, currency exchange,
 * deposit replenish, take-off and exchange, card replenish and bonus-point transfer. Static
 * factories fill the argument bundle with the section, preselected product ids, an optional sum
 * and a context type. requestData reads the section, and createForm builds the controls,
 * preferring values from an opened orderForm over the arguments. On send, validate applies
 * section-specific limits, then createRequest builds a bonus, online-rate or plain transfer
 * request whose listener comes from getVerifyListener. Nested listeners write server results back
 * into fragment fields: bonus limits, rate hints and refreshed bonus balances.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.koin.java.standalone.KoinJavaComponent;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.CardBonusRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetCoursesRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetFinancesRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetOnlineRateRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.TransferRequest;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.model.Account;
import ru.taltavia.faktura.multibank.model.AccountSettings;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.BonusCardValidate;
import ru.taltavia.faktura.multibank.model.BonusTotal;
import ru.taltavia.faktura.multibank.model.Card;
import ru.taltavia.faktura.multibank.model.ContextType;
import ru.taltavia.faktura.multibank.model.ConversionRates;
import ru.taltavia.faktura.multibank.model.Courses;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.CurrencyRate;
import ru.taltavia.faktura.multibank.model.DepositContractAccount;
import ru.taltavia.faktura.multibank.model.Loan;
import ru.taltavia.faktura.multibank.model.OnlineRate;
import ru.taltavia.faktura.multibank.model.Order;
import ru.taltavia.faktura.multibank.model.ProductsInfo;
import ru.taltavia.faktura.multibank.model.forms.AccountComboboxType;
import ru.taltavia.faktura.multibank.model.forms.AccountsControl;
import ru.taltavia.faktura.multibank.model.forms.AccountsRequestHelper;
import ru.taltavia.faktura.multibank.model.forms.Callable;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.TransferAccountsRequestHelper;
import ru.taltavia.faktura.multibank.model.forms.TransferTextboxControl;
import ru.taltavia.faktura.multibank.model.forms.Validator;
import ru.taltavia.faktura.multibank.ui.adapter.CoursesInTransfersAdapter;
import ru.taltavia.faktura.multibank.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.multibank.ui.fragment.transfer_inner_fragment.ITransferInnerViewModel;
import ru.taltavia.faktura.multibank.util.ExchangeViewTreeObserver;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;

/**
 * Implements Courses.CoursesView so the Courses helper can read the sum control, the rate hint
 * text and the fragment's state through the overrides below.
 */
public class TransferInnerFragment extends PaymentFragment implements Courses.CoursesView {
    /**
     * Argument key holding Section.name(); getType falls back to TRANSFER_TYPE when it is missing
     * or empty.
     */
    private static final String TYPE_OF_OPERATION = "transfer_type_operation";
    private static final String EXCHANGE_ACCOUNTS = "deposit_exchange_accounts";

    /**
     * Lower bound given to the sum field's minValue validator, so a zero or empty-looking amount
     * fails before any request is built.
     */
    private static final double MIN_VALUE = 0.01;
    /**
     * FROM_ID and TO_ID serve both as argument keys and as the field ids of the two comboboxes, so
     * onChangeEvent compares incoming ids against them.
     */
    private static final String FROM_ID = "fromid";
    private static final String TO_ID = "toid";
    private static final String SUM = "sum";
    private static final String CONTEXT_TYPE = "contextType";
    /**
     * Saved-state key for hintRates, so the rate list survives recreation without a new request.
     */
    private static final String STORED_RATES_KEY = "rates_rates_key";

    /**
     * Set in requestData from the arguments; nearly every other method branches on it, so they
     * depend on requestData having run first.
     */
    private Section transferType;

    /**
     * Rates shown in coursesList for currency exchange; restored from saved state and replaced by
     * RatesRequestListener results.
     */
    private ArrayList<CurrencyRate> hintRates;

    /**
     * Created in createForm and removed in onDestroyView, so it stays bound only to the current
     * view.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private RecyclerView coursesList;
    private TransferTextboxControl sum;
    private AccountsControl from, to;
    private Courses courses;
    /**
     * Bonus transfer limits filled by BonusRequestListener; while maxBonusAmount is still 0,
     * validate rejects every entered bonus sum.
     */
    private double minBonusAmount;
    private double maxBonusAmount;
    /**
     * Text from a bonus response that is shown as a toast once updateBonus has refreshed the
     * balances.
     */
    private String message;

    /**
     * Resolved through Koin when the fragment is constructed; it supplies the card LiveData and
     * receives refreshed bonus totals and balances.
     */
    private ITransferInnerViewModel transferInnerViewModel = KoinJavaComponent.<ITransferInnerViewModel>get(ITransferInnerViewModel.class);
    /**
     * Latest card from the view model; updateBonus reads its loyalty, account and aux ids, so it
     * needs a card to have been delivered.
     */
    private Card card;

    public TransferInnerFragment() {
    }

    /**
     * Preselects the destination deposit account and stores the contract for later limit checks;
     * the sum is prefilled with the deposit's minimum credit amount only when that amount's
     * currency equals the account currency, e.g. min 1000 in the same currency gives sum 1000, a
     * different currency leaves the sum empty.
     */
    public static TransferInnerFragment newDepositReplenishFragment(DepositContractAccount contractAccount, Account account) {
        Section transferSection = Section.DEPOSIT_REPLENISH;
        TransferInnerFragment transferInnerFragment = newInstance(transferSection);

        Bundle bundle = transferInnerFragment.getArguments();
        bundle.putString(TO_ID, account.getProductId());
        bundle.putParcelable("ca_for_replenish", contractAccount);

        Double minAmount = contractAccount.getMinimumCreditAmount();
        Currency currency = contractAccount.getCreditAmountsCurrency();
        if (minAmount != null && currency != null && currency.equals(account.getCurrency())) {
            bundle.putDouble(SUM, minAmount);
        }

        return transferInnerFragment;
    }

    /**
     * Preselects the deposit account as the source of the withdrawal.
     */
    public static TransferInnerFragment newDepositTakeOffFragment(Account account) {
        Section transferSection = Section.DEPOSIT_TAKE_OFF;
        TransferInnerFragment transferInnerFragment = newInstance(transferSection);

        Bundle bundle = transferInnerFragment.getArguments();
        bundle.putString(FROM_ID, account.getProductId());

        return transferInnerFragment;
    }

    /**
     * Stores the accounts offered for the deposit exchange and preselects the given account as the
     * source.
     */
    public static TransferInnerFragment newDepositExchangeFragment(ArrayList<Account> exchangeAccounts, Account selectedAccountId) {
        Section transferSection = Section.DEPOSIT_EXCHANGE;
        TransferInnerFragment transferInnerFragment = newInstance(transferSection);

        Bundle bundle = transferInnerFragment.getArguments();
        bundle.putParcelableArrayList(EXCHANGE_ACCOUNTS, exchangeAccounts);
        bundle.putString(FROM_ID, selectedAccountId.getProductId());

        return transferInnerFragment;
    }

    /**
     * Only the context type is added, so both accounts and the sum start unset.
     */
    public static TransferInnerFragment newCurrencyExchangeFragment() {
        Section transferSection = Section.CURRENCY_EXCHANGE;
        TransferInnerFragment transferInnerFragment = newInstance(transferSection);

        Bundle bundle = transferInnerFragment.getArguments();
        bundle.putString(CONTEXT_TYPE, ContextType.CURRENCY_EXCHANGE.name());

        return transferInnerFragment;
    }

    /**
     * Destination id is the card's product id when setting 2 of the account is in WITH_CARDS mode,
     * otherwise the account's own product id; when the loan has a next payment its amount prefills
     * the sum.
     */
    public static TransferInnerFragment newCardReplenishFragment(Card cardTo, Account accountFrom, Loan loan) {
        Section transferSection = Section.CARD_REPLENISH;
        TransferInnerFragment transferInnerFragment = newInstance(transferSection);

        Bundle bundle = transferInnerFragment.getArguments();
        bundle.putString(TO_ID, accountFrom.getSettings().getSetting(2).getMode() == AccountSettings.Mode.WITH_CARDS
                ? cardTo.getProductId() : accountFrom.getProductId());
        if (loan != null && loan.getNextPayment() != null) {
            bundle.putDouble(SUM, loan.getNextPayment().getAmount());
        }
        bundle.putString(CONTEXT_TYPE, ContextType.CARD_REPLENISH.name());

        return transferInnerFragment;
    }

    /**
     * Preselects the bonus card as the source; createForm later locks that combobox.
     */
    public static TransferInnerFragment newCardTransferBonusFragment(Card cardFrom) {
        Section transferSection = Section.CARD_BONUS_TRANSFER;
        TransferInnerFragment transferInnerFragment = newInstance(transferSection);

        Bundle bundle = transferInnerFragment.getArguments();
        bundle.putString(FROM_ID, cardFrom.getProductId());

        return transferInnerFragment;
    }

    /**
     * Maps an order type back to a section: the three deposit types have their own sections and
     * any other type opens an own-account transfer, mirroring getOrderType.
     */
    public static Fragment newInstance(Order.Type type) {
        switch (type) {
            case DEPOSIT_REINFORCEMENT:
                return newInstance(Section.DEPOSIT_REPLENISH);
            case DEPOSIT_WITHDRAWAL:
                return newInstance(Section.DEPOSIT_TAKE_OFF);
            case DEPOSIT_CONVERSION:
                return newInstance(Section.DEPOSIT_EXCHANGE);
            default:
                return newInstance(Section.TRANSFER_TYPE);
        }
    }

    /**
     * Every factory goes through here; the others then add keys to this same bundle via
     * getArguments, which is why they never see null arguments.
     */
    protected static TransferInnerFragment newInstance(Section section) {
        TransferInnerFragment taxes = new TransferInnerFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TYPE_OF_OPERATION, section.name());
        taxes.setArguments(bundle);
        return taxes;
    }

    @Override
    protected Order.Type getOrderType() {
        // Only the deposit sections map to their own order types; currency exchange, card
        // replenish and bonus transfer all report TRANSFER_OWN_INSIDE_BANK.
        switch (getType(getArguments())) {
            case DEPOSIT_REPLENISH:
                return Order.Type.DEPOSIT_REINFORCEMENT;
            case DEPOSIT_TAKE_OFF:
                return Order.Type.DEPOSIT_WITHDRAWAL;
            case DEPOSIT_EXCHANGE:
                return Order.Type.DEPOSIT_CONVERSION;
            default:
                return Order.Type.TRANSFER_OWN_INSIDE_BANK;
        }
    }

    @Override
    protected ContextType getContextType() {
        Bundle bundle = getArguments();
        // Null when no context type was stored; a stored name that is not a ContextType constant
        // makes valueOf throw.
        return bundle != null && bundle.getString(CONTEXT_TYPE) != null ? ContextType.valueOf(bundle.getString(CONTEXT_TYPE)) : null;
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_pay_two_acc_form;
    }

    public Section getType(Bundle args) {
        String section = args == null ? null : args.getString(TYPE_OF_OPERATION);
        // A name that is not a Section constant makes valueOf throw IllegalArgumentException
        // rather than falling back.
        return TextUtils.isEmpty(section) ? Section.TRANSFER_TYPE : Section.valueOf(section);
    }

    public String getFromId(Bundle args) {
        // An opened order's value wins; the argument value is used only when the order form has no
        // source id.
        String fromId = orderForm == null ? null : orderForm.getFrom();
        if (fromId == null && args != null) {
            fromId = args.getString(FROM_ID);
        }
        return fromId;
    }

    public String getToId(Bundle args) {
        String toId = orderForm == null ? null : orderForm.getTo();
        if (toId == null && args != null) {
            toId = args.getString(TO_ID);
        }
        return toId;
    }

    /**
     * Order form first, then arguments; containsKey is needed because getDouble returns 0.0 for a
     * missing key. A stored 1500.0 comes back as "1500.0", and no value at all gives null so the
     * field starts empty.
     */
    private String getSum(Bundle args) {
        Double sum = orderForm == null ? null : orderForm.getSum();
        if (sum == null && args != null && args.containsKey(SUM)) {
            sum = args.getDouble(SUM);
        }

        return sum == null ? null : String.valueOf(sum);
    }

    /**
     * Null for any section other than deposit replenish; otherwise the contract passed by the
     * factory wins, and failing that the order form's contracts are searched for one whose account
     * product id matches the destination id.
     */
    @Nullable
    public DepositContractAccount getDepositContractAccountForReplenish() {
        Bundle bundle = getArguments();

        if (transferType != Section.DEPOSIT_REPLENISH) {
            return null;
        }

        if (bundle != null && bundle.containsKey("ca_for_replenish")) {
            return bundle.getParcelable("ca_for_replenish");
        }

        if (orderForm != null && orderForm.getDepositContractAccounts() != null) {
            String toProductId = getToId(bundle);
            if (toProductId == null) {
                return null;
            }

            for (DepositContractAccount contractAccount : orderForm.getDepositContractAccounts()) {
                Account account = contractAccount.getAccount();
                if (toProductId.equals(account.getProductId())) {
                    return contractAccount;
                }
            }
        }

        return null;
    }

    /**
     * Order form contracts first, then the argument list, then an empty list, so callers never
     * receive null.
     */
    public ArrayList<Account> getExchangeAccounts() {
        Bundle arguments = getArguments();

        ArrayList<Account> accounts = null;
        if (orderForm != null && orderForm.getDepositContractAccounts() != null) {
            accounts = DepositContractAccount.getAccounts(orderForm.getDepositContractAccounts());
        }
        if (accounts == null && arguments != null) {
            accounts = arguments.getParcelableArrayList(EXCHANGE_ACCOUNTS);
        }
        if (accounts == null) {
            accounts = new ArrayList<>();
        }
        return accounts;
    }

    /**
     * In currency exchange, a change of the source field re-requests rates and shows or hides the
     * rate list, since visibility depends on the new source account's permissions.
     */
    @Override
    public void onChangeEvent(String productId, boolean changeTo) {
        if (transferType == Section.CURRENCY_EXCHANGE && productId != null && from != null && productId.equals(FROM_ID)) {
            sendCoursesRequest();
        }
        if (transferType == Section.CURRENCY_EXCHANGE) {
            if (coursesList != null) {
                if (productId.equals(FROM_ID)) {
                    coursesList.setVisibility(getVisiblCourse() ? View.VISIBLE : View.GONE);
                }
            }
        }
        super.onChangeEvent(productId, changeTo);
    }

    /**
     * Section, restored rates and the Courses helper are set before super.requestData so the form
     * building that follows can use them.
     */
    @Override
    protected void requestData(Bundle state) {
        transferType = getType(getArguments());
        if (state != null) {
            hintRates = state.getParcelableArrayList(STORED_RATES_KEY);
        }
        courses = Courses.create(state, this, viewsState.getContent());

        super.requestData(state);
    }

    /**
     * Asks the server for the allowed bonus range for the source card; BonusRequestListener stores
     * the result in minBonusAmount and maxBonusAmount.
     */
    private void createValidateBonusRequest() {
        final String pcid = getArguments().getString(FROM_ID);

        sendRequest(CardBonusRequest.getValidator(pcid)
                .addListener(new BonusRequestListener(this)));
    }

    /**
     * Rates are fetched only after accounts loaded with no error message id (0) in currency
     * exchange.
     */
    @Override
    public void accountsLoaded(int errorMsgId) {
        super.accountsLoaded(errorMsgId);
        if (transferType == Section.CURRENCY_EXCHANGE && errorMsgId == 0) {
            sendCoursesRequest();
        }
    }

    /**
     * Skipped when the source account offers online rates, since then a quote is requested at send
     * time instead of the static list.
     */
    private void sendCoursesRequest() {
        if (getVisiblCourse()) {
            sendRequest(new GetCoursesRequest(BanksHelper.getSelectedBankBic(), true, false)
                    .addListener(new RatesRequestListener(this)));
        }
    }

    /**
     * True only in a currency exchange section with exchange enabled by the bank, a chosen source
     * account, and no online rate permission on that account.
     */
    private Boolean getVisiblCourse() {
        return isCurrencyExchangeType(false)
                && from != null
                && from.getAccount() != null
                && !from.getAccount().getPermissions().isOnlineRateAvailable();
    }

    @Override
    protected void createForm() throws NoPayAccountsException {
        ((TransferAccountsRequestHelper) accountsHelper).mergeAccountsWithDeposit();

        final Bundle bundle = getArguments();

        // Source account filter per section; bonus transfer and the deposit operations restrict
        // the list, everything else uses plain own write-off accounts.
        final AccountComboboxType cbFromType;
        if (transferType == Section.CARD_BONUS_TRANSFER) {
            cbFromType = AccountComboboxType.CARD_BONUS_TRANSFER_OFF;
        } else if (transferType == Section.DEPOSIT_REPLENISH) {
            cbFromType = AccountComboboxType.OWN_ACC_WRITE_OFF_DEPOSIT_REPLENISH;
        } else if (transferType == Section.DEPOSIT_EXCHANGE) {
            cbFromType = AccountComboboxType.OWN_ACC_WRITE_OFF_DEPOSIT_EXCHANGE;
        } else {
            cbFromType = AccountComboboxType.OWN_ACC_WRITE_OFF;
        }
        from = formLayout.findViewById(R.id.account_from);
        from
                .setFragment(this)
                .setField(
                        Field.newCombobox(FROM_ID, R.string.payment_from, cbFromType,
                                getFromId(bundle), order != null));

        final AccountComboboxType cbToType;
        if (transferType == Section.CARD_BONUS_TRANSFER) {
            cbToType = AccountComboboxType.CARD_BONUS_TRANSFER_ON;
        } else {
            cbToType = AccountComboboxType.OWN_ACC_WRITE_ON;
        }
        to = formLayout.findViewById(R.id.account_to);
        to
                .setFragment(this)
                .setField(
                        Field.newCombobox(TO_ID, R.string.payment_to, cbToType,
                                getToId(bundle), order != null));

        // Links the destination to the source so the source combobox can refresh its related view
        // when the choice changes.
        from.addRelatedViews(to);

        // Fails the form with a message when the destination list lacks two distinct products.
        if (!to.hasAtLeastTwoDifferentProducts()) {
            throw new NoPayAccountsException(getString(R.string.no_transfer_accounts));
        }

        // The swap button is shown only for own transfers and currency exchange; clicks come back
        // to onClick here.
        if (transferType == Section.TRANSFER_TYPE || transferType == Section.CURRENCY_EXCHANGE) {
            View swap = formLayout.findViewById(R.id.swap);
            swap.setVisibility(View.VISIBLE);
            swap.setOnClickListener(this);
        }

        sum = (TransferTextboxControl) formLayout.addControl(new TransferTextboxControl(getContext()),
                Field.newTextbox(R.string.payment_sum, getSum(bundle), true, true, true)
                        .addValidator(Validator.minValue(MIN_VALUE)));

        // Re-initialises the sum's currency pair whenever either account changes, but only once
        // both sides hold a product; it is also called once now so the pair is set for preselected
        // accounts.
        final Callable accountsChanged = () -> {
            // после смены счета, это поле надо заново проинициализировать
            if (!from.isEmptyProduct() && !to.isEmptyProduct()) {
                sum.setCurrencyFromTo(from.getBankId(), from.getCurrency(), to.getCurrency(), false, transferType == Section.CARD_BONUS_TRANSFER);
                checkTemplateSettingsVisibility();
                courses.accountChanged();
            }
        };
        from.setCallable(accountsChanged);
        to.setCallable(accountsChanged);
        accountsChanged.methodToPass();

        // Each sum change refreshes the rate hint; called once now so a prefilled sum shows its
        // hint immediately.
        sum.setCallable(() -> courses.updateHintCourse(true));
        sum.callMethodToPass();

        //выставляем валюту суммы в валюту счета, на который делаем перевод
        if ((orderForm == null) && (transferType == Section.DEPOSIT_REPLENISH || transferType == Section.CARD_REPLENISH)
                || (orderForm != null) && (orderForm.getCurrency() != null)
                && sum.isCurrencyExchange() && orderForm.getCurrency().equals(to.getCurrency())) {
            sum.selectCurrencyTo();
        }

        if (FakturaApp.isLiteMode()) {
            courses.setTextColor(Color.WHITE);
        }

        if (isCurrencyExchangeType(true)) {
            ScrollView scrollView = viewsState.getContent().findViewById(R.id.scroll);
            TextView textView = scrollView.findViewById(R.id.top_block);
            // The hint is removed before being appended, so rebuilding the form does not repeat it
            // in the top block.
            textView.setText(textView.getText().toString().replace(getString(R.string.currency_exchange_hint), "") + getString(R.string.currency_exchange_hint));
            scrollView.smoothScrollTo(0, 0);

            if (transferType == Section.CURRENCY_EXCHANGE) {
                coursesList = viewsState.getContent().findViewById(R.id.courses);
                coursesList.setLayoutManager(new LinearLayoutManager(getContext()));
            }
            // Rates restored from saved state are shown at once without waiting for a new
            // response.
            if (transferType == Section.CURRENCY_EXCHANGE && hintRates != null && !hintRates.isEmpty()) {
                coursesList.setAdapter(new CoursesInTransfersAdapter(getContext(), hintRates));
                coursesList.setVisibility(View.VISIBLE);
            }
        }

        // Created for the sum control; removed again in onDestroyView.
        layoutListener = ExchangeViewTreeObserver.createLayoutListener(getActivity(), sum);

        // Bonus transfer: request the allowed range and lock the source card so only the
        // destination can be changed.
        if (transferType == Section.CARD_BONUS_TRANSFER) {
            createValidateBonusRequest();
            from.setBonusCard(true);
            from.setReadOnly(true);
            to.setBonusCard(true);
            to.setProductsWithoutRelated(true);
            from.setCanClick(false);
        }

        // Tied to the view lifecycle, so observation stops with the view; each new card replaces
        // the stored one and, in bonus transfer, updates the source and the bonus images.
        transferInnerViewModel.cardData().observe(getViewLifecycleOwner(), card1 -> {
            this.card = card1;
            if (transferType == Section.CARD_BONUS_TRANSFER) {
                from.setChosenProduct(card1);
                from.setBonusImage(card1.getLoyaltyId());
                to.setBonusImage(card1.getLoyaltyId());
                sum.setBonusImage(card1.getLoyaltyId());
            }
        });

    }

    /**
     * Needs exchange enabled in the selected bank's settings; then true for CURRENCY_EXCHANGE, and
     * also for TRANSFER_TYPE when andTypeTran is true.
     */
    private boolean isCurrencyExchangeType(boolean andTypeTran) {
        BankSettings settings = BanksHelper.getSelectedBankSettings();
        return settings != null && settings.isShowExchange()
                && ((andTypeTran && transferType == Section.TRANSFER_TYPE)
                || transferType == Section.CURRENCY_EXCHANGE);
    }

    @Override
    protected void checkTemplateSettingsVisibility() {
        // Template settings are hidden for currency exchanges and bonus transfers; when only
        // parameters may change, the main button follows the same visibility.
        int visibility = sum.isCurrencyExchange() || transferType == Section.CARD_BONUS_TRANSFER ? View.GONE : View.VISIBLE;

        if (templateSettingsControl != null) {
            templateSettingsControl.setVisibility(visibility);
        }
        if (isOnlyChangeParam()) {
            viewsState.getBtn().setVisibility(visibility);
        }
    }

    @Override
    public void onClick(View v) {
        // With a source chosen its product is copied to the destination, otherwise the destination
        // product is copied to the source.
        if (v.getId() == R.id.swap) {
            if (from.getPayProduct() != null) {
                to.setChosenProduct(from.getPayProduct());
            } else {
                from.setChosenProduct(to.getPayProduct());
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected AccountsRequestHelper getAccountsHelper(Bundle args) {
        // The section comes from the arguments rather than transferType, so this works before
        // requestData has set the field.
        return new TransferAccountsRequestHelper(this, args, this.getType(getArguments()));
    }

    @Override
    protected String getAnalyticsCategory() {
        return "transfers";
    }

    @Override
    protected String getTitleName() {
        return getString(transferType.title);
    }

    /**
     * Bonus transfers skip rate handling and send the sum with the destination and source ids.
     */
    @Override
    protected Request createRequest() {
        if (transferType == Section.CARD_BONUS_TRANSFER) {
            return CardBonusRequest.getTransferRequest(
                    sum.getValue(), to.getPayProduct().getProductId(), from.getPayProduct().getProductId());
        }

        Double debetSum = null;
        Double creditSum = null;
        // When a rate recalculation changed the sum, a dialog explains it and null is returned so
        // nothing is sent. Otherwise the amount goes to the debit or credit side by which currency
        // it was typed in, e.g. 100 entered on the write-off side gives debetSum 100 and creditSum
        // null.
        if (sum.isCurrencyExchange()) {
            if (courses.recalculatedExchangeRates(sum)) {
                SimpleDialogFragment.createBuilder(getActivity())
                        .setMessage(R.string.sum_changed_on_conversion)
                        .show();

                return null;
            } else {
                if (!sum.isThisWriteOff()) {
                    creditSum = sum.getDoubleValue();
                } else {
                    debetSum = sum.getDoubleValue();
                }
            }
        } else {
            debetSum = sum.getDoubleValue();
        }

        // Accounts with online rate permission get a quote request first;
        // OnlineRateRequestListener then opens the confirmation screen.
        if (needOnlineCourses()) {
            return new GetOnlineRateRequest(from.getValue(), to.getValue(),
                    debetSum, creditSum, courses.getCurrentRate(),
                    courses.getCurrentCalculatedSum(), getTemplateId(), getPfmCategoryCode(),
                    getThreeDsMethodCompId(), getThreeDSServerTransID(), getThreeDSThreeDSMethodURL(), isCode19isAlreadyTaken());
        } else {
            return new TransferRequest(from.getValue(), to.getValue(),
                    debetSum, creditSum, courses.getCurrentRate(),
                    courses.getCurrentCalculatedSum(), getTemplateId(), getPfmCategoryCode(), getThreeDsMethodCompId(),
                    getThreeDSServerTransID(), getThreeDSThreeDSMethodURL(), isCode19isAlreadyTaken());
        }
    }

    @Override
    protected RequestListener getVerifyListener() {
        // Listener choice mirrors createRequest's branches, so each request gets the listener that
        // understands its response.
        if (transferType == Section.CARD_BONUS_TRANSFER) {
            return new BonusRequestListener(this);
        } else {
            if (needOnlineCourses()) {
                return new OnlineRateRequestListener(this);
            } else {
                return super.getVerifyListener();
            }
        }
    }

    /**
     * Online quotes apply only to a currency exchange whose source account allows them.
     */
    private boolean needOnlineCourses() {
        return sum.isCurrencyExchange()
                && from.getAccount() != null
                && from.getAccount().getPermissions().isOnlineRateAvailable();
    }

    @Override
    protected boolean validate() {
        // Bonus checks run before the base validation, so a range error is shown on the sum field.
        // With min 10 and max 500: 5 and 0 fail the minimum, 600 fails the maximum, and any sum
        // fails while max is still 0.
        if (transferType == Section.CARD_BONUS_TRANSFER) {
            if (sum.getDoubleValue() != null) {
                if (maxBonusAmount == 0) {
                    sum.showError(getString(R.string.server_error_code_1));
                    return false;
                } else if (sum.getDoubleValue() < minBonusAmount || sum.getDoubleValue() == 0) {
                    String errorString = getResources().getString(R.string.transfer_bonus_cards_valid_min, minBonusAmount);
                    sum.showError(errorString);
                    return false;
                } else if (sum.getDoubleValue() > maxBonusAmount) {
                    String errorString = getResources().getString(R.string.transfer_bonus_cards_valid_max, maxBonusAmount);
                    sum.showError(errorString);
                    return false;
                }
            }
        }

        // Base validation covers field validators such as the 0.01 minimum; the same-product check
        // only runs after it passes.
        if (!super.validate()) {
            return false;
        }

        if (from.getPayProduct() != null
                && from.getPayProduct().equalIds(to.getPayProduct())) {
            showValidateError(R.string.transfer_equals_accounts);
            return false;
        }

        // Exchange rules apply only when both accounts are known: bank exchange must be enabled,
        // the source must allow debit and the destination credit.
        if (sum.isCurrencyExchange()) {
            Account fromAccount = from.getAccount();
            Account toAccount = to.getAccount();
            BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
            if (fromAccount != null && toAccount != null) {
                if (bankSettings != null && !bankSettings.isShowExchange()) {
                    showValidateError(R.string.conversion_not_available);
                    return false;
                }
                if (!fromAccount.getPermissions().isDebitAvailable()) {
                    showValidateError(R.string.no_conversion_from_account);
                    return false;
                }
                if (!toAccount.getPermissions().isCreditAvailable()) {
                    showValidateError(R.string.no_conversion_to_account);
                    return false;
                }
            }
        }

        // Deposit limits apply only when the sum is in the contract's credit currency; e.g. limits
        // 1000 to 50000 reject 500 and 60000, and a sum in another currency is not checked.
        if (transferType == Section.DEPOSIT_REPLENISH) {
            DepositContractAccount depositContractAccount = getDepositContractAccountForReplenish();
            if (depositContractAccount != null) {
                Currency currency = depositContractAccount.getCreditAmountsCurrency();

                if (currency != null && currency.getCode().equalsIgnoreCase(sum.getSelectedCurrencyCode())) {
                    Double minCreditAmount = depositContractAccount.getMinimumCreditAmount();
                    Double maxCreditAmount = depositContractAccount.getMaximumCreditAmount();

                    Double amount = sum.getDoubleValue();
                    if (amount != null) {
                        if (minCreditAmount != null && amount < minCreditAmount) {
                            showValidateError(String.format(getString(R.string.amount_of_enrollment_less_than_the_minimum_amount),
                                    NumberUtils.formatSum(minCreditAmount) + " " + currency.getDisplayName()));
                            return false;
                        }
                        if (maxCreditAmount != null && amount > maxCreditAmount) {
                            showValidateError(String.format(getString(R.string.amount_of_enrollment_exceeds_the_allowable_amount),
                                    NumberUtils.formatSum(maxCreditAmount) + " " + currency.getDisplayName()));
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    @Override
    public void currencyChange(Currency currency) {
    }

    @Override
    public Courses getCourses() {
        return courses;
    }

    @Override
    public int getCoursesText() {
        // Returns a string resource for the rate hint: a not-available message when the bank
        // disables exchange, the online-quote notice or 0 for an allowed exchange, and an empty
        // string otherwise.
        if (sum.isCurrencyExchange() && from.getAccount() != null
                && to.getAccount() != null && transferType != Section.CARD_BONUS_TRANSFER) {
            BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
            if (bankSettings != null && !bankSettings.isShowExchange()) {
                return R.string.conversion_not_available;
            } else {
                return (needOnlineCourses() ? R.string.currency_exchange_need_online : 0);
            }
        } else {
            return R.string.empty;
        }
    }

    @Override
    public TransferTextboxControl getSumView() {
        return sum;
    }

    @Override
    public boolean showCustomErrorDialog(CustomRequestException ex, Request request, int listenerType) {
        // A changed-rates error is handled here: the dialog is shown and the rates from the error
        // details, or an empty set, are stored for the current currency pair so the next send uses
        // them; true marks it handled.
        if (ex.getErrorCode() == ErrorHandler.COURSES_CHANGED) {
            SimpleDialogFragment.createBuilder(getActivity())
                    .setMessage(R.string.courses_changed)
                    .show();
            ConversionRates placeholder = ex.getDetails().getParcelable("saved_bundle_data");
            courses.put(sum.getPair(), placeholder == null ? new ConversionRates() : placeholder);
        } else {
            return super.showCustomErrorDialog(ex, request, listenerType);
        }
        return true;
    }

    /**
     * Rates are saved under STORED_RATES_KEY for requestData to restore, alongside the Courses
     * helper's own state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(STORED_RATES_KEY, hintRates);
        courses.saveState(outState);
    }

    @Override
    protected String getAnalyticsScreenName() {
        return getType(getArguments()).analyticsScreenName;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ExchangeViewTreeObserver.removeLayoutObserver(getActivity(), layoutListener);
    }

    /**
     * Reloads all products so updateBonus can read the current bonus totals and balances.
     */
    private void requestActualBonusBalance() {
        sendRequest(new GetFinancesRequest(ProductsInfo.TypeMode.ALL)
                .addListener(new BonusBalanceRequestListener(this)));
    }

    /**
     * Used for both the bonus-range request and the bonus transfer itself. A valid response
     * carrying a validator sets the limits; an invalid one stores the message and reloads
     * balances, which ends in a toast and leaving the screen.
     */
    protected static class BonusRequestListener extends OverContentRequestListener<TransferInnerFragment> {

        BonusRequestListener(TransferInnerFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            boolean urlValid = bundle.getBoolean("urlValid");
            if (urlValid) {
                BonusCardValidate validate = bundle.getParcelable("json/getLoyaltyBonusValidator");
                if (validate != null) {
                    fragment.maxBonusAmount = validate.getMaxAmount();
                    fragment.minBonusAmount = validate.getMinAmount();
                }
            } else {
                fragment.setMessage(bundle.getString("message"));
                fragment.requestActualBonusBalance();
            }
        }
    }

    /**
     * Pushes refreshed totals and the card's bonus balance into the view model, skipping any part
     * the response lacks, then shows the stored message and navigates back.
     */
    private void updateBonus(ProductsInfo info) {
        BonusTotal total = info.getBonusTotalById(card.getLoyaltyId());
        if (total != null) {
            transferInnerViewModel.updateBonusTotal(total);
        }
        Account account = info.getAccountById(card.getAccountId());
        if (account != null) {
            Card updatedCard = account.getCardByAuxInfo(card.getAuxInfoCode());
            if (updatedCard != null) {
                Double balance = updatedCard.getActualBonusBalance();
                if (balance != null) {
                    transferInnerViewModel.updateBonusBalance(balance);
                }
            }
        }

        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        onBackPressed();
    }

    private void setMessage(String message) {
        this.message = message;
    }

    /**
     * After the base 3DS step, the request is rebuilt on the UI thread because createRequest reads
     * views and may show a dialog.
     */
    @Override
    protected void send3Ds20request() {
        super.send3Ds20request();
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                Request request = createRequest();
                // запрос не создается, если курс пересчитан
                if (request != null) {
                    request.addListener(getVerifyListener());
                    sendRequest(request);
                }
            });
        }
    }

    /**
     * Passes the reloaded products to updateBonus; nothing happens when the response carries none.
     */
    protected static class BonusBalanceRequestListener extends OverContentRequestListener<TransferInnerFragment> {

        BonusBalanceRequestListener(TransferInnerFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            ProductsInfo productsInfo = bundle.getParcelable("com.ftc.faktura.extra.productResponse");
            if (productsInfo != null) {
                fragment.updateBonus(productsInfo);
            }
        }
    }

    /**
     * Replaces content progress while loading; on success the list adapter is swapped and the list
     * made visible. coursesList is only set up for currency exchange, the only section that sends
     * this request.
     */
    protected static class RatesRequestListener extends InsteadOfContentRequestListener<TransferInnerFragment> {

        RatesRequestListener(TransferInnerFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle bundle) {
            ArrayList<CurrencyRate> responseRates = bundle.getParcelableArrayList("com.ftc.faktura.extra.CurrencyRateResponse");
            fragment.hintRates = responseRates;
            getViewState().progressHide();

            if (fragment.hintRates != null) {
                fragment.coursesList.setAdapter(new CoursesInTransfersAdapter(getContext(), fragment.hintRates));
                fragment.coursesList.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the keyboard as soon as the quote request is built.
     */
    protected static class OnlineRateRequestListener extends OverContentRequestListener<TransferInnerFragment> {

        OnlineRateRequestListener(TransferInnerFragment fragment) {
            super(fragment);

            UiUtils.hideKeyboard(fragment.getActivity());
        }

        @Override
        public void setBundle(Bundle bundle) {
            // Opens the confirmation screen with the quote and the current accounts, sum, currency
            // side, template and category.
            OnlineRate data = bundle.getParcelable("saved_bundle_data");
            fragment.innerClick(ConfirmExchangeTransferFragment.newInstance(
                    fragment.from.getPayProduct(),
                    fragment.to.getPayProduct(),
                    fragment.sum.getDoubleValue(),
                    fragment.sum.isThisWriteOff(),
                    data,
                    fragment.getTemplateId(),
                    fragment.getPfmCategoryCode()));
        }

    }

    /**
     * Each section carries a title resource and an analytics screen name; CARD_REPLENISH reuses
     * the deposit replenish screen name.
     */
    public enum Section {
        // Переводы между своими продуктами
        TRANSFER_TYPE(R.string.inner_transfers, "screen_transfer_inner_transfers"),
        // Конвертация валюты
        CURRENCY_EXCHANGE(R.string.currency_exchange, "screen_transfer_currency_exchange"),
        // Операции по вкладам: пополнение, снятие со вклада, перевод на другой вклад (счет)
        DEPOSIT_REPLENISH(R.string.deposit_actions_replenish_title, "screen_transfer_deposit_replenish"),
        DEPOSIT_TAKE_OFF(R.string.deposit_actions_take_off_title, "screen_transfer_deposit_take_off"),
        DEPOSIT_EXCHANGE(R.string.deposit_actions_exchange_title, "screen_transfer_deposit_exchange"),
        //Пополнение карты
        CARD_REPLENISH(R.string.card_actions_replenish_title, "screen_transfer_deposit_replenish"),
        CARD_BONUS_TRANSFER(R.string.transfer_bonuses, "screen_transfer_card_bonus"),;

        int title;
        String analyticsScreenName;

        Section(int title, String analyticsScreenName) {
            this.title = title;
            this.analyticsScreenName = analyticsScreenName;
        }
    }

}
