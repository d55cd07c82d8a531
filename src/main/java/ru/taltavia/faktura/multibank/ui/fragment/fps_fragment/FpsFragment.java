/*
 * Builds the form for a transfer to a phone number at another bank, for either the user's own
 * account or another person. Most controls start hidden. Choosing a source account (and, for
 * another person, entering a phone) sends a payee-bank lookup; BanksRequestListener stores the
 * reply and setFpsPayeeBanks reveals the bank, purpose-code, amount and comment fields. Bank picks
 * made in SearchBankFragment arrive through the observer on fpsViewModel's selected-bank data. A
 * SERVICE_FORM_HAS_BEEN_CHANGED error carries a transfer preview that is shown with all inputs
 * locked, and a VERIFY_CODE error opens a confirmation dialog whose code resends the request.
 */
package ru.taltavia.faktura.multibank.ui.fragment.fps_fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.koin.java.standalone.KoinJavaComponent;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.FpsPayeeBanksRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.FpsTransferRequest;
import ru.taltavia.faktura.multibank.api.fcm.message.OtpMessage;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.datamanager.NoValidFormException;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.Commission;
import ru.taltavia.faktura.multibank.model.FormParams;
import ru.taltavia.faktura.multibank.model.FpsPayeeBanks;
import ru.taltavia.faktura.multibank.model.FpsTransfer;
import ru.taltavia.faktura.multibank.model.Order;
import ru.taltavia.faktura.multibank.model.forms.AccountComboboxType;
import ru.taltavia.faktura.multibank.model.forms.AccountsControl;
import ru.taltavia.faktura.multibank.model.forms.Callable;
import ru.taltavia.faktura.multibank.model.forms.ComboboxControl;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.MaskControl;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.model.forms.TextboxControl;
import ru.taltavia.faktura.multibank.model.forms.Validator;
import ru.taltavia.faktura.multibank.ui.dialog.ConfirmDialog;
import ru.taltavia.faktura.multibank.ui.fragment.ConfirmedPaymentFragment;
import ru.taltavia.faktura.multibank.ui.fragment.PaymentFragment;
import ru.taltavia.faktura.multibank.ui.fragment.PaymentsWithTemplatesFragment;
import ru.taltavia.faktura.multibank.ui.fragment.search_bank_fragment.SearchBankFragment;
import ru.taltavia.faktura.multibank.util.ValidatorUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;

public class FpsFragment extends PaymentFragment {

    /**
     * Maximum length passed to the comment memo field.
     */
    private static final int DEFAULT_MAX_LENGTH = 140;
    /**
     * Argument key for the flag that picks own-account versus other-person transfer.
     */
    private static final String MYSELF = "myself";
    private static final String FORMS_PARAM = "forms_param";
    /**
     * Russian-language analytics value logged with "fps_choose_bank" when the continue button is
     * pressed after a bank was picked.
     */
    private static final String CONTINUE_CLICK = "нажатие на кнопку \"Далее\", после выбора банка";
    /**
     * Request key given to the purpose-code combobox when any code other than code 0 is chosen.
     */
    private static final String PURPOSE_CODE = "purposeCode";

    /**
     * View model taken from Koin; it receives the bank list and default bank in setFpsPayeeBanks,
     * and its selected-bank data is observed in createForm.
     */
    private IFpsViewModel fpsViewModel = KoinJavaComponent.get(IFpsViewModel.class);

    private AccountsControl from;
    private TextboxControl payeeBank;
    private TextboxControl payee;
    private MaskControl phoneControl;
    private TextboxControl amount;
    private TextboxControl commissionAmount;
    private TextboxControl totalAmount;
    private TextboxControl comment;
    private ComboboxControl purposeCodeCombo;
    private boolean myself;
    /**
     * Stays null until the payee-bank reply arrives; createRequest and the account callable both
     * branch on it.
     */
    private FpsPayeeBanks fpsPayeeBanks;
    /**
     * Starts as the reply's default bank and is overwritten by any bank picked later; it is passed
     * to FpsTransferRequest.
     */
    private String payeeBankId;
    /**
     * Set by a bank pick and cleared after the continue button logs its analytics event, so the
     * event fires once per pick.
     */
    private boolean isChooseBank = false;

    @Override
    protected Order.Type getOrderType() {
        // Missing arguments count as "not myself", giving the other-person order type.
        Bundle args = getArguments();
        return args != null && args.getBoolean(MYSELF, false)
            ? Order.Type.TRANSFER_OWN_OTHER_BANK_PHONE
            : Order.Type.TRANSFER_OTHER_OTHER_BANK_PHONE;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment {@link FpsFragment}.
     */
    public static Fragment newInstance(boolean myself) {
        Fragment fragment = new FpsFragment();
        Bundle args = new Bundle();
        args.putBoolean(MYSELF, myself);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Можно передавать параметры.
     *
     * @param myself             - перевод себе
     * @param formParams         - параметры для заполнения формы.
     *
     * @return A new instance of fragment {@link FpsFragment}.
     */
    public static Fragment newInstance(boolean myself, FormParams formParams) {
        Fragment fragment = new FpsFragment();

        Bundle args = new Bundle();
        args.putBoolean(MYSELF, myself);
        // formParams is read back in createForm, where its order form pre-fills the controls.
        args.putParcelable(FORMS_PARAM, formParams);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void requestData(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Missing arguments leave myself false, which makes createForm add the phone field.
        myself = args != null && args.getBoolean(MYSELF);
        super.requestData(savedInstanceState);
    }

    @Override
    protected void createForm() throws NoPayAccountsException, NoValidFormException {

        // A picked bank replaces the id and displayed name set by setFpsPayeeBanks and flags the
        // pick for analytics.
        fpsViewModel.selectedBankData().observe(this, item -> {
            payeeBankId = item.getId();
            payeeBank.setValue(item.getName());
            isChooseBank = true;
        });
        Bundle args = getArguments();
        // orderForm is replaced only when the arguments hold non-null form params; otherwise the
        // base class value is kept.
        if (args != null && args.getParcelable(FORMS_PARAM) != null) {
            formParams = args.getParcelable(FORMS_PARAM);
            if (formParams != null)
                orderForm = formParams.getOrderForm();
        }

        formLayout.addTitleWithImage(R.string.empty, R.drawable.logo_sbp_blue);

        from = formLayout.addAccountsControl(Field.newCombobox("from", R.string.payment_from,
            AccountComboboxType.FPS, orderForm == null ? null : orderForm.getFrom(),
            order != null), this);
        from.setBigTitle();
        // A lookup is sent only when an account is chosen, a phone is filled (or the transfer is
        // to oneself), and banks are either unloaded or loaded for another bank. For example, with
        // banks loaded for bank 5, picking an account from bank 7 sends a new request, while
        // another account from bank 5 does not.
        Callable callable = () -> {
            if (!from.isEmptyProduct() && (myself || phoneControl.isRawTextFillForValidate()) &&
                (fpsPayeeBanks == null || from.getBankId() != fpsPayeeBanks.getBankId())) {

                FpsPayeeBanksRequest fpsPayeeBanksRequest = new FpsPayeeBanksRequest(
                    from.getBankId(), from.getValue(),
                    phoneControl == null ? null : phoneControl.getValue());
                sendRequest(fpsPayeeBanksRequest.addListener(new BanksRequestListener(this)));
            }
        };
        from.setCallable(callable);
        from.hideLogoAllProducts();

        // The phone field exists only for other-person transfers, and an existing control is not
        // added a second time.
        if (!myself && phoneControl == null) {
            Field field = Field.newPhone("phoneNumber", R.string.payee_phone, false);
            field.addValidator(new Validator(Validator.ValidatorType.REQUIRED,
                orderForm == null ? null : orderForm.getToPhoneNumber(),
                getString(R.string.enter_recipient_phone)));
            phoneControl = formLayout.addMaskedTextbox(field, this);
            phoneControl.setValue(orderForm == null ? null : orderForm.getToPhoneNumber());
        }

        // Read-only and hidden; the payee name from the server fills it on
        // SERVICE_FORM_HAS_BEEN_CHANGED.
        payee = formLayout.addTextbox(Field.newTextbox(null, R.string.payment_payee,
            R.string.empty,
            orderForm == null ? null : orderForm.getToName(), false, false,
            false), this);
        payee.setReadOnly(true);
        payee.setVisibility(View.GONE);

        payeeBank = formLayout.addTextbox(Field.newTextbox(R.string.cur_payee_bank,
            R.string.cur_payee_bank).setRequired()
        );
        // Not focusable by touch, so a tap opens the bank search instead of the keyboard; the
        // choice comes back through the view model observer.
        payeeBank.getEditText().setFocusableInTouchMode(false);
        payeeBank.getEditText().setOnClickListener(click -> {
            SearchBankFragment searchBankFragment = SearchBankFragment.Companion.newInstance();
            searchBankFragment.setTargetFragment(this, getId());
            innerClick(searchBankFragment);
        });
        payeeBank.setVisibility(View.GONE);

        createPurposeCodeComboBox();

        // The amount and comment appear once banks load, while the commission and total appear
        // only with the server preview.
        amount = formLayout.addTextbox(Field.newTextbox("amount", R.string.payment_sum,
            R.string.empty, orderForm == null ? null : orderForm.getSumS(),
            true, true, true), this);
        amount.setVisibility(View.GONE);

        commissionAmount = formLayout.addTextbox(
            Field.newTextbox("commissionAmount", R.string.commission_sum, R.string.empty,
                null, true, true, true).setReadOnly(true));
        commissionAmount.setVisibility(View.GONE);

        totalAmount = formLayout.addTextbox(Field.newTextbox("totalAmount", R.string.total_sum,
            R.string.empty, null, true, true, true).setReadOnly(true));
        totalAmount.setVisibility(View.GONE);

        Field commentField = Field.newMemo("comment", R.string.message_to_recipient,
            DEFAULT_MAX_LENGTH, false,
            orderForm != null ? orderForm.getToMessage() : null);
        // The comment must match the name pattern validator from ValidatorUtils.
        commentField.addValidator(ValidatorUtils.getNamePatternValidator(getContext()));

        comment = formLayout.addTextbox(commentField);
        comment.setVisibility(View.GONE);
        comment.setSigleLine(true);
        viewsState.setBtnText(R.string.continue_btn);
        // The base class click handling runs first, and the analytics event is logged only if a
        // bank was picked since the last press.
        viewsState.getBtn().setOnClickListener(v -> {
            super.onClick(viewsState.getBtn());
            if (isChooseBank) {
                Analytics.logEventPushWithParameter("fps_choose_bank", "item_id",
                    CONTINUE_CLICK);
                isChooseBank = false;
            }
        });
    }

    /**
     * Called by BanksRequestListener right after it stores the reply. A missing or empty bank list
     * shows the no_payment_accounts error and leaves the rest of the form hidden.
     */
    private void setFpsPayeeBanks() {
        //Проверка на наличие требуемых полей в ответе
        if (fpsPayeeBanks == null || fpsPayeeBanks.getPayeeBanks() == null ||
            fpsPayeeBanks.getPayeeBanks().isEmpty()) {
            viewsState.setErrorShow(R.string.no_payment_accounts);
            return;
        }
        if (fpsPayeeBanks.getPayeeBanks() != null)
            fpsViewModel.updateBankList(fpsPayeeBanks.getPayeeBanks());
        // The phone is locked because the loaded bank list was fetched for this number.
        if (phoneControl != null)
            phoneControl.setReadOnly(true);
        // Reset to the reply's default bank, which may be null, until the user picks one.
        payeeBankId = fpsPayeeBanks.getDefaultPayeeBank();
        if (fpsPayeeBanks.getDefaultPayeeBank() != null)
            fpsViewModel.updateDefaultPayeeBank(fpsPayeeBanks.getDefaultPayeeBank());

        List<SelectItem> item = fpsPayeeBanks.getPayeeBanks();
        FpsPayeeBanks fpsPayeeBanks = this.fpsPayeeBanks;
        String defaultPayeeBankId = (fpsPayeeBanks != null) ? fpsPayeeBanks.getDefaultPayeeBank()
            : null;
        // The item whose id equals a non-empty default id gets " (по умолчанию)" appended and is
        // shown in the bank field; with no default id, nothing matches and the field keeps its
        // value.
        if (item != null && item.size() > 0)
            for (SelectItem tmp : item) {
                if (!TextUtils.isEmpty(tmp.getId()) && !TextUtils.isEmpty(defaultPayeeBankId)
                    && tmp.getId().equals(defaultPayeeBankId)) {
                    String str = tmp.getName() + " (по умолчанию)";
                    tmp.setName(str);
                    payeeBank.setValue(tmp.getName());
                }
            }
        // The purpose-code combobox exists only when the bank settings enable it, hence the null
        // check.
        payeeBank.setVisibility(View.VISIBLE);
        if (purposeCodeCombo != null)
            purposeCodeCombo.setVisibility(View.VISIBLE);
        amount.setVisibility(View.VISIBLE);
        comment.setVisibility(View.VISIBLE);
        viewsState.setContentShow();
    }

    @Override
    public String getTitleName() {
        return getString(R.string.by_fps_other_bank);
    }

    @Override
    protected Request createRequest() {
        // Until banks are loaded, no transfer request is built; the account control's pass method
        // is invoked and null is returned.
        if (fpsPayeeBanks == null) {
            from.callMethodToPass();
            return null;
        }
        // Combines the source bank id, the whole form layout, the template id, the spending
        // category and the chosen payee bank.
        return new FpsTransferRequest(from.getBankId(), formLayout, getTemplateId(),
            getPfmCategoryCode(), payeeBankId);
    }

    @Override
    public void onReconfirmClicked(String code, Request request) {
        // The same request is sent again, now carrying the code the user entered.
        request.setVerificationCode(code);
        sendRequest(request);
    }

    @Override
    public boolean showCustomErrorDialog(CustomRequestException e, Request request, int listenerType) {
        switch (e.getErrorCode()) {
            // The server's message is used only when SSL validation is off; otherwise the
            // request's own confirm text is used, if any. The OTP payload comes from the request
            // bundle under "otp_key", and the dialog keeps the request for onReconfirmClicked.
            case ErrorHandler.VERIFY_CODE:
                String message = e.getMessage();
                ConfirmDialog.Builder builder = ConfirmDialog.createBuilder(this).setTargetFragment(
                    this,
                    1);

                if (!TextUtils.isEmpty(message) && !Request.isSslValidationEnabled())
                    builder.setMessage(message);
                else if (request.getConfirmDialogMessage() != null)
                    builder.setMessage(request.getConfirmDialogMessage());

                builder.setOtpMessage(request.getBundle() != null
                    ? (OtpMessage) request.getBundle().getParcelable("otp_key")
                    : null);
                ConfirmDialog dialog = builder.show();

                dialog.setVerifiedRequest(request);
                return true;
            // The error details carry a transfer preview. The payee name, commission and total are
            // shown, the inputs are locked, and the button becomes "transfer"; returning true
            // skips the base handling.
            case ErrorHandler.SERVICE_FORM_HAS_BEEN_CHANGED:
                FpsTransfer fpsTransfer = e.getDetails().getParcelable("json/fpsTransfer");
                payee.setVisibility(View.VISIBLE);
                payee.setValue(fpsTransfer == null ? null : fpsTransfer.getPam());
                // Commission and total stay hidden when the preview has no commission.
                if (fpsTransfer != null && fpsTransfer.getCommission() != null) {
                    Commission commission = fpsTransfer.getCommission();
                    commissionAmount.setNewDefValue(String.valueOf(
                        commission.getCommissionAmount()));
                    commissionAmount.setCurrency(commission.getCommissionCurrency());
                    commissionAmount.setVisibility(View.VISIBLE);

                    totalAmount.setNewDefValue(String.valueOf(commission.getTotalAmount()));
                    totalAmount.setCurrency(commission.getTotalCurrency());
                    totalAmount.setVisibility(View.VISIBLE);
                }
                from.setReadOnly(true);
                payeeBank.setReadOnly(true);
                amount.setReadOnly(true);
                comment.setReadOnly(true);
                viewsState.setBtnText(R.string.btn_transfer);
                return true;
            default:
                return super.showCustomErrorDialog(e, request, listenerType);
        }
    }

    @Override
    public boolean onCancelButtonClicked(int typeId) {
        switch (typeId) {
            // Both of these type ids replace the screen with PaymentsWithTemplatesFragment; every
            // other id goes to the base class.
            case -300:
            case 17:
                replaceLastFragment(new PaymentsWithTemplatesFragment());
                return true;
            default:
                return super.onCancelButtonClicked(typeId);
        }
    }

    /**
     * Генерирует комбобокс из кодов назначения платежей, если для
     * банка из которого сделан запрос на перевод, включена соответсующая
     * настройка
     */
    private void createPurposeCodeComboBox() {

        // Without bank settings, or with purpose codes disabled, purposeCodeCombo stays null.
        BankSettings settings = BanksHelper.getSelectedBankSettings();
        boolean create = settings != null && settings.isPurposeCodeEnabled();

        if (create) {
            purposeCodeCombo = formLayout.addCombobox(Field.newCombobox(null, R.string.income_type_code,
                getPurposeCodeList(), false, orderForm == null ? null : orderForm.getPurposeCode()), this);

            // When the selected text equals the code 0 label, the request key becomes the empty
            // string resource; any other choice uses PURPOSE_CODE.
            purposeCodeCombo.setChangeItemCalback((id, index) -> {
                if (purposeCodeCombo != null)
                    if (purposeCodeCombo.getId() == id) {
                        String requestKey = index.equals(getResources().getString(R.string.income_type_code_0)) ? getResources().getString(R.string.empty) : PURPOSE_CODE;
                        purposeCodeCombo.setReqKey(requestKey);
                    }
            });
            // Hidden until setFpsPayeeBanks shows it together with the amount.
            purposeCodeCombo.setVisibility(View.GONE);
        }
    }

    /**
     * Four items, each pairing a value string with its label resource; the list is empty when the
     * fragment has no context.
     */
    private List<SelectItem> getPurposeCodeList() {
        List<SelectItem> list = new ArrayList<>();
        if (getContext() != null) {
            Resources res = getContext().getResources();

            list.add(new SelectItem(res.getString(R.string.income_type_code_0_value),
                R.string.income_type_code_0));
            list.add(new SelectItem(res.getString(R.string.income_type_code_1_value),
                R.string.income_type_code_1));
            list.add(new SelectItem(res.getString(R.string.income_type_code_2_value),
                R.string.income_type_code_2));
            list.add(new SelectItem(res.getString(R.string.income_type_code_3_value),
                R.string.income_type_code_3));
        }
        return list;
    }

    @Override
    protected RequestListener getVerifyListener() {
        // Handles transfer responses through FpsTransferRequestListener.
        return new FpsTransferRequestListener(this);
    }

    @Override
    protected String getAnalyticsCategory() {
        return "transfers";
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "screen_transfer_fps";
    }

    /**
     * On success, it puts a ConfirmedPaymentFragment built from the response bundle on the back
     * stack.
     */
    protected static class FpsTransferRequestListener extends
        OverContentRequestListener<FpsFragment> {
        FpsTransferRequestListener(FpsFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            fragment.addToBackStack(ConfirmedPaymentFragment.newInstance(bundle, fragment, true),
                null);
        }

        @Override
        public void onRequestCustomError(Request request, CustomRequestException exception) {
            // Only requests this listener still tracks are handled, each once since it is removed
            // first. The progress indicator stays up for NEED_REPEAT_FPS_TRANSFER_REQUEST, and
            // then the fragment's showCustomErrorDialog decides the outcome.
            if (requestList.contains(request)) {
                requestList.remove(request);
                if (getViewState() != null && exception.getErrorCode() != ErrorHandler.NEED_REPEAT_FPS_TRANSFER_REQUEST)
                    getViewState().progressHide();
                fragment.showCustomErrorDialog(exception, request, getType());
            }
        }
    }

    /**
     * Handles the payee-bank lookup; being nested, it can write the fragment's private
     * fpsPayeeBanks field directly.
     */
    protected static class BanksRequestListener extends
        InsteadOfContentRequestListener<FpsFragment> {
        BanksRequestListener(FpsFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle bundle) {
            // The reply is read from "json/fpsPayeeBanks"; a missing value leaves the field null,
            // and setFpsPayeeBanks then shows the error state.
            fragment.fpsPayeeBanks = bundle.getParcelable("json/fpsPayeeBanks");
            fragment.setFpsPayeeBanks();
        }
    }
}
