/*
 * Builds and submits a card-to-card transfer form, either within the own bank, to another bank, or
 * in a card-only mode, optionally prefilled from an existing order form. requestData reads the
 * argument flags, payee settings and any restored destination card; createForm reads them without
 * null checks, so requestData has to run first. createForm picks the source and destination
 * product lists, decides which payee fields are shown, and links the controls so that changing the
 * destination asks the server for the masked payee name. On submit, createRequest picks one of
 * three request types from the destination product and the order form.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.B2pCardToCardTransferRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.CardToCardTransferRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.PayOrderRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.UserByCardRequest;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.Card2CardSettings;
import ru.taltavia.faktura.multibank.model.CardForInnerTransfer;
import ru.taltavia.faktura.multibank.model.Order;
import ru.taltavia.faktura.multibank.model.PayProduct;
import ru.taltavia.faktura.multibank.model.forms.AccountComboboxType;
import ru.taltavia.faktura.multibank.model.forms.AccountsControl;
import ru.taltavia.faktura.multibank.model.forms.Callable;
import ru.taltavia.faktura.multibank.model.forms.ChangeListener;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.TextboxControl;
import ru.taltavia.faktura.multibank.ui.fragment.card_webview.CardWebViewFragment;
import ru.taltavia.faktura.multibank.util.ValidatorUtils;
import ru.taltavia.faktura.network.request.Request;

/**
 * Фрагмент перевода с карты на карту
 */
public class C2cFragment extends PaymentFragment implements CardWebViewFragment.ReturnCardHost, Callable {

    /**
     * Bundle keys: IS_INNER and ONLY_CARD_TO_CARD are argument flags, while CARD_FOR_INNER_C2C
     * holds the chosen destination card in saved instance state.
     */
    private static final String IS_INNER = "is_inner_c2c";
    private static final String CARD_FOR_INNER_C2C = "card_for_inner_c2c";
    private static final String ONLY_CARD_TO_CARD = "without_account";
    private AccountsControl from;
    private AccountsControl to;
    private TextboxControl payeeSurname;
    private TextboxControl cardPayeeName;
    private PayProduct payProduct;
    private TextboxControl sum;
    private boolean isInner;
    private boolean onlyCardToCard;
    private Card2CardSettings payeeSettings;

    @Override
    protected Order.Type getOrderType() {
        // Reads the argument instead of the isInner field, so the result does not depend on
        // requestData having run.
        Bundle args = getArguments();
        return args != null && args.getBoolean(IS_INNER, false)
                ? Order.Type.TRANSFER_OTHER_CARD_INSIDE_BANK
                : Order.Type.CARD2CARD_EXTERNAL;
    }

    public static Fragment newInstance(boolean isInner) {
        Fragment fragment = new C2cFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_INNER, isInner);
        fragment.setArguments(args);
        return fragment;
    }

    public static Fragment onlyCardToCard() {
        Fragment fragment = newInstance(false);
        // getArguments is non-null here because newInstance has just set a Bundle, and the extra
        // flag goes into that same Bundle.
        fragment.getArguments().putBoolean(ONLY_CARD_TO_CARD, true);
        return fragment;
    }

    @Override
    protected TextboxControl getAmountControl() {
        return sum;
    }

    @Override
    protected void requestData(@Nullable Bundle bundle) {
        Bundle args = getArguments();
        // A missing flag or missing arguments reads as false, so the default is a transfer to
        // another bank with accounts allowed.
        onlyCardToCard = args != null && args.getBoolean(ONLY_CARD_TO_CARD);
        isInner = args != null && args.getBoolean(IS_INNER);

        BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
        // Own-bank and other-bank transfers use separate C2C settings, which later decide the
        // save-card checkbox, the surname field and the merchant sent with inner card requests.
        payeeSettings = isInner
                ? bankSettings.getOwnBankC2CSettings()
                : bankSettings.getOtherBankC2CSettings();
        // Only a card saved by onSaveInstanceState comes back here, and on a first start
        // payProduct is null.
        payProduct = bundle == null ? null : (PayProduct) bundle.getParcelable(CARD_FOR_INNER_C2C);

        super.requestData(bundle);
    }

    @Override
    protected void createForm() throws NoPayAccountsException {
        // Card-only mode takes priority over isInner, so with onlyCardToCard=false and
        // isInner=true the source list is C2C_INNER_WRITE_OFF.
        AccountComboboxType from = onlyCardToCard
                ? AccountComboboxType.C2C_OTHER_WRITE_OFF_ONLY_CARD
                : isInner
                ? AccountComboboxType.C2C_INNER_WRITE_OFF
                : AccountComboboxType.C2C_OTHER_WRITE_OFF;

        boolean sendSaveParam = payeeSettings.allowSaveAddedCard();
        // The destination list also depends on whether added cards may be saved, so isInner=false
        // with saving off gives C2C_OTHER_WRITE_ON_NOT_SAVED_CARDS. In card-only mode the save
        // setting does not change the list, although the checkbox can still be shown below.
        AccountComboboxType to = onlyCardToCard
                ? AccountComboboxType.C2C_OTHER_WRITE_ON_ONLY_CARD
                : isInner
                ? sendSaveParam
                ? AccountComboboxType.C2C_INNER_WRITE_ON
                : AccountComboboxType.C2C_INNER_WRITE_ON_NOT_SAVED_CARDS
                : sendSaveParam
                ? AccountComboboxType.C2C_OTHER_WRITE_ON
                : AccountComboboxType.C2C_OTHER_WRITE_ON_NOT_SAVED_CARDS;

        boolean hasOrderForm = orderForm != null;
        // The receiver is locked only for an own-bank transfer that is being repeated from an
        // order form.
        boolean receiverDisabled = isInner && hasOrderForm;

        this.from = formLayout.findViewById(R.id.account_from);
        this.from.setFragment(this)
                .setField(Field.newCombobox(null, R.string.payment_from, from, hasOrderForm ? orderForm.getFrom() : null, hasOrderForm));
        this.from.showCheckBoxSaveCard();

        this.to = formLayout.findViewById(R.id.account_to);
        this.to.setFragment(this)
                .setField(Field.newCombobox(null, R.string.payment_to, to, hasOrderForm ? orderForm.getTo() : null, hasOrderForm)
                        .setReadOnly(receiverDisabled));

        if (sendSaveParam)
            this.to.showCheckBoxSaveCard();

        // The destination is registered as related to the source. If it cannot offer at least two
        // different products, form creation is aborted with the no-cards message.
        this.from.addRelatedViews(this.to);
        if (!this.to.hasAtLeastTwoDifferentProducts())
            throw new NoPayAccountsException(getString(R.string.no_transfer_cards));

        payeeSurname = formLayout.addTextbox(Field.newTextbox(R.string.surname_recipient,
                hasOrderForm ? orderForm.getToName() : null, false, false, true)
                .setReadOnly(receiverDisabled));
        payeeSurname.addValidator(ValidatorUtils.getNameDpPatternValidator(getContext()));
        payeeSurname.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        payeeSurname.setVisibility(View.GONE);

        cardPayeeName = formLayout.addTextbox(Field.newTextbox(null, R.string.payment_payee, null, true));
        cardPayeeName.setVisibility(View.GONE);

        // When the receiver is locked and nothing was restored, the destination is rebuilt from
        // the order's masked card number and its inside-bank flag.
        if (receiverDisabled && payProduct == null)
            payProduct = new CardForInnerTransfer(orderForm.getPanmask(), null, null, orderForm.isInsideBank());

        if (payProduct != null)
            this.to.setChosenProduct(payProduct);

        // Initial visibility comes from the payee settings. In card-only mode the methodToPass
        // call below replaces it with the needSurname result.
        if (payeeSettings.needSurname())
            payeeSurname.setVisibility(View.VISIBLE);

        // Registering this fragment as the callable on both controls lets the surname field follow
        // changes to either card.
        if (onlyCardToCard) {
            this.from.setCallable(this);
            this.to.setCallable(this);
            methodToPass();
        }

        if (onlyCardToCard) {
            View swap = formLayout.findViewById(R.id.swap);
            swap.setVisibility(View.VISIBLE);
            swap.setOnClickListener(this);
        }

        // sum is only created here, so getAmountControl returns null until this point in
        // createForm.
        sum = formLayout.addTextbox(Field.newTextbox(R.string.payment_sum, hasOrderForm ? orderForm.getSumS() : null, true, true, true));
        sum.setFragment(this);
        this.to.setChangeListener(new ChangeListener() {
            @Override
            public void methodToPass(int position) {
                C2cFragment.this.sendRequestPayeeName();
            }
        });
        // This first call covers a destination that is already chosen from an order or restored
        // state, since the listener above only reacts to later changes.
        sendRequestPayeeName();
    }

    // Запрашивает маскированное имя получателя по выбранной карте
    private void sendRequestPayeeName() {
        // Runs only when the selected bank shows masked payee names and a destination is chosen.
        // Without an account, the card id is the digits of the product id, so "ab12cd34" gives
        // 1234; otherwise it is the account id, and it stays 0 when the product has no id.
        if (BanksHelper.getBankInfo(BanksHelper.getSelectedBankId()).getSettings().isShowMaskedCardPayeeName() &&
                !to.isEmptyProduct()) {
            long cardId = 0;
            if (to.getAccount() == null) {
                if (to.getPayProduct() != null && to.getPayProduct().getProductId() != null) {
                    cardId = Long.parseLong(to.getPayProduct().getProductId().replaceAll("[^0-9]", ""));
                }
            } else {
                cardId = to.getPayProduct().getAccount().getId();
            }
            Request request = new UserByCardRequest(cardId, BanksHelper.getSelectedBankId())
                    .addListener(new NameListener(this));
            sendRequest(request);
        }
    }

    private void showMaskedCardPayeeName(String s) {
        // An empty or null name from the server hides the label instead of showing a blank value.
        if (TextUtils.isEmpty(s))
            cardPayeeName.setVisibility(View.GONE);
        else {
            cardPayeeName.setValue(s);
            cardPayeeName.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void methodToPass() {
        payeeSurname.setVisibility(needSurname() ? View.VISIBLE : View.GONE);
    }

    /**
     * True only when the own-bank C2C settings exist and require a surname, and the source
     * control's fromMyCardToB2pCardOwnBank check passes; a missing bank setting gives false.
     */
    public boolean needSurname() {
        final BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
        final Card2CardSettings settings = bankSettings == null
                ? null
                : bankSettings.getOwnBankC2CSettings();
        return settings != null
                && settings.needSurname()
                && from.fromMyCardToB2pCardOwnBank();
    }

    @Override
    public String getTitleName() {
        // Title priority is card-only mode first, then a repeated order, then inner versus other
        // bank.
        return getString(onlyCardToCard ? R.string.c2c_b2p : orderForm != null ? R.string.by_card_number :
                isInner ? R.string.by_card_number_own_bank : R.string.by_card_number_other_bank);
    }

    @Override
    protected boolean hasCommissionType() {
        return false;
    }

    @Override
    protected boolean validate() {
        if (!super.validate()) return false;

        // Runs after the base checks pass and rejects a transfer whose source and destination
        // products have equal ids.
        if (from.getPayProduct() != null && from.getPayProduct().equalIds(to.getPayProduct())) {
            showValidateError(R.string.transfer_equals_cards);
            return false;
        }

        return true;
    }

    @Override
    protected String getAnalyticsCategory() {
        return "transfers";
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "screen_transfer_c2c_b2p";
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_pay_two_acc_form;
    }

    @Override
    protected Request createRequest() {
        // The surname is sent only while its field is visible, so text typed before the field was
        // hidden gives null.
        String surname = payeeSurname != null && payeeSurname.getVisibility() != View.GONE ? payeeSurname.getValue() : null;
        // A CardForInnerTransfer destination is sent with the merchant and the card's params and
        // rnd, or as an order payment by order id when an order form exists. Any other destination
        // uses the B2P request, which also carries the 3-D Secure values.
        if (to.getPayProduct() instanceof CardForInnerTransfer) {
            if (orderForm == null) {
                CardForInnerTransfer target = (CardForInnerTransfer) to.getPayProduct();
                return new CardToCardTransferRequest(from.getValue(), sum.getValue(),
                        payeeSettings.getMerchant(), target.getParams(), target.getRnd(), surname,
                        getTemplateId(), getPfmCategoryCode(), getSrvCodes());
            } else
                return new PayOrderRequest(from.getValue(), sum.getValue(), getOrderId(), getTemplateId(), getPfmCategoryCode());
        } else {
            return new B2pCardToCardTransferRequest(from.getValue(), to.getValue(), sum.getValue(), surname,
                    getTemplateId(), getPfmCategoryCode(), getThreeDsMethodCompId(), getThreeDSServerTransID(),
                    getThreeDSThreeDSMethodURL(), isCode19isAlreadyTaken(), getSrvCodes());
        }
    }

    @Override
    public void onClick(View v) {
        // Swap copies the source product into the destination; the source selection is left as it
        // is.
        if (v.getId() == R.id.swap)
            to.setChosenProduct(from.getPayProduct());
        else
            super.onClick(v);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a CardForInnerTransfer is saved, which is the only case requestData restores under
        // this key.
        if (to != null && to.getPayProduct() instanceof CardForInnerTransfer)
            outState.putParcelable(CARD_FOR_INNER_C2C, to.getPayProduct());
    }

    protected static class NameListener extends OverContentRequestListener<C2cFragment> {

        NameListener(C2cFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            // The masked name is read from the "json/getUserByCard" entry of the response bundle.
            fragment.showMaskedCardPayeeName(bundle.getString("json/getUserByCard"));
        }
    }

    @Override
    protected void send3Ds20request() {
        super.send3Ds20request();
        // After the base 3-D Secure step, the transfer request is rebuilt and sent again on the UI
        // thread with the verify listener; nothing is sent when the fragment has no activity.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                Request request = createRequest();
                request.addListener(getVerifyListener());
                sendRequest(request);
            });
        }
    }
}
