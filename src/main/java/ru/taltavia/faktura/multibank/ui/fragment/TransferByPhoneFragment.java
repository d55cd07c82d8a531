/*
 * Builds a form for sending money, by phone number, to a recipient in the same bank. The form
 * holds a payer account combobox, a phone search control, an optional message and an amount. When
 * the phone control asks for a lookup, findUser puts a FindUserByPhoneRequest into requestList,
 * and its listener reports back to the recipient control. While requestList is non-empty, the
 * action button only validates; otherwise createRequest builds the transfer from the recipient's
 * resolved user name and the form values. A server error saying the recipient is the payer marks
 * the phone control and may offer the own-account transfer screen.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverViewRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.FindUserByPhoneRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.TransferByPhoneNumberRequest;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.Order;
import ru.taltavia.faktura.multibank.model.forms.AccountComboboxType;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.SearchUserByPhoneControl;
import ru.taltavia.faktura.multibank.model.forms.Validator;
import ru.taltavia.faktura.multibank.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.multibank.util.ValidatorUtils;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.request.Request;

public class TransferByPhoneFragment extends PaymentFragment implements SearchUserByPhoneControl.IFindUserListener {

    /**
     * Created in createForm, so onBtnClick, createRequest and the lookup listener all rely on
     * createForm having run first.
     */
    protected SearchUserByPhoneControl recipient;
    /**
     * Argument key under which newInstance stores the prefill phone; createForm reads it only when
     * there is no orderForm.
     */
    private static final String PHONE_KEY = "phone_key";

    /**
     * Passes the phone through fragment arguments, which Android keeps when the fragment is
     * recreated.
     */
    public static TransferByPhoneFragment newInstance(String phone) {
        TransferByPhoneFragment fragment = new TransferByPhoneFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PHONE_KEY, phone);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected Order.Type getOrderType() {
        return Order.Type.TRANSFER_OTHER_PHONE_INSIDE_BANK;
    }

    @Override
    protected void createForm() throws NoPayAccountsException {
        Bundle args = getArguments();

        viewsState.setBtnText(R.string.btn_transfer);

        String from = orderForm == null ? null : orderForm.getFrom();
        formLayout.addAccountsControl(Field.newCombobox("from", R.string.payment_from,
                AccountComboboxType.TRANSFER_BY_PHONE, from, order != null), this).setBigTitle();

        // The REQUIRED validator makes an empty phone fail validation with the
        // enter_recipient_phone message.
        Field payeePhoneField = Field.newPhone(null, R.string.detail_payee, false);
        payeePhoneField.addValidator(new Validator(Validator.ValidatorType.REQUIRED, null,
                getString(R.string.enter_recipient_phone)));
        recipient = formLayout.addSearchUserByPhoneControl(payeePhoneField, this);

        // The orderForm phone wins when an order form exists; otherwise the newInstance argument
        // is used, and the value is null if the fragment has no arguments.
        String phone = orderForm == null ? (args == null ? null : args.getString(PHONE_KEY)) :
                orderForm.getToPhoneNumber();
        recipient.setValue(phone);

        Field message = Field.newMemo("comment", R.string.message_to_recipient, 20, false,
                orderForm == null ? null : orderForm.getToMessage());
        // The message is checked against the shared name pattern validator from ValidatorUtils.
        message.addValidator(ValidatorUtils.getNamePatternValidator(getContext()));
        formLayout.addTextbox(message);

        formLayout.addTextbox(Field.newTextbox("amount", R.string.payment_sum,
                R.string.empty, orderForm != null ? orderForm.getSumS() : null, true, true, true));
    }

    @Override
    protected String getTitleName() {
        return getString(R.string.by_phone_number_own_bank);
    }

    @Override
    public void onBtnClick() {
        if (recipient.isFocused()) {
            formLayout.requestFocus();
        }
        // In this class requestList is only cleared by findUser, which adds a new lookup right
        // away, so after the first lookup a click goes to validate() rather than the parent's
        // submit path.
        if (!requestList.isEmpty()) {
            validate();
        } else {
            super.onBtnClick();
        }
    }

    @Override
    protected Request createRequest() {
        // Payee identity comes from the user name resolved by the phone lookup; the other transfer
        // values are read from formLayout.
        return new TransferByPhoneNumberRequest(recipient.getUserName(), formLayout,
                getTemplateId(), getPfmCategoryCode(), getSrvCodes());
    }

    @Override
    public void findUser(String phone) {
        // Clearing before adding keeps at most one lookup from this method in the list, so a new
        // phone replaces the earlier lookup there.
        requestList.clear();
        Request mRequest = new FindUserByPhoneRequest(phone)
                .addListener(new UserRequestListener(this));
        requestList.add(mRequest);
        requestManager.execute(mRequest);
    }

    @Override
    public void showSelfErrorDialog() {
        SimpleDialogFragment.Builder builder = SimpleDialogFragment.createBuilder(this)
                .setNegativeButtonText(R.string.negative);
        BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
        // Only when the selected bank's settings allow own-account transfers does the dialog get a
        // target code and a positive button; otherwise it shows a message with just the negative
        // button.
        if (bankSettings != null && bankSettings.isShowTransfersToMyAcc()) {
            builder.setTargetFragment(this, 10)
                    .setMessage(R.string.transfer_to_self)
                    .setPositiveButtonText(R.string.go_to);
        } else {
            builder.setMessage(R.string.no_transfer_to_my_acc);
        }
        builder.show();
    }

    @Override
    public boolean onPositiveButtonClicked(int requestCode, Bundle data) {
        // 10 matches the target code set in showSelfErrorDialog; any other code is passed to the
        // parent.
        if (requestCode == 10) {
            replaceLastFragment(new TransferInnerFragment());
            return true;
        } else {
            return super.onPositiveButtonClicked(requestCode, data);
        }
    }

    @Override
    public boolean showCustomErrorDialog(CustomRequestException ex, Request request, int listenerType) {
        boolean handle = false;

        // With no attached activity or no exception, handle stays false and the error is reported
        // as unhandled.
        if (getActivity() != null && ex != null) {
            switch (ex.getErrorCode()) {
                case ErrorHandler.USE_TRANSFERS_TO_OWN_ACCS:
                    recipient.setSelfError();
                    showSelfErrorDialog();
                    handle = true;
                    break;
                default:
                    handle = super.showCustomErrorDialog(ex, request, listenerType);
                    break;
            }
        }

        return handle;
    }

    @Override
    protected String getAnalyticsCategory() {
        return "transfers";
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "screen_transfer_by_phone_number_own_bank";
    }

    /**
     * The class is static, so it holds no implicit reference to the fragment; the fragment is
     * passed to the parent listener explicitly, and getView sends lookup results to recipient.
     */
    private static class UserRequestListener extends OverViewRequestListener<TransferByPhoneFragment> {

        UserRequestListener(TransferByPhoneFragment fragment) {
            super(fragment);
        }

        @Override
        protected ru.taltavia.faktura.multibank.api.datadroid.listener.OverViewRequestListener.IView getView() {
            return fragment.recipient;
        }
    }
}
