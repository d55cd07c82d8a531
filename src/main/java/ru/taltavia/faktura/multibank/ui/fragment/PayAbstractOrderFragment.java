/*
 * Base for forms that pay an existing order. createForm builds the controls in a fixed order:
 * source account combobox, an optional recipient label, an optional purpose label, a sum textbox,
 * and the button caption. Subclasses supply the data for each control through abstract hooks.
 * createRequest reads the from and sum controls, so it depends on createForm having run first.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.request.PayOrderRequest;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.model.Recipient;
import ru.taltavia.faktura.multibank.model.forms.AccountComboboxType;
import ru.taltavia.faktura.multibank.model.forms.AccountsControl;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.ValidateControl;
import ru.taltavia.faktura.multibank.ui.dialog.RecipientPopup;
import ru.taltavia.faktura.network.request.Request;

public abstract class PayAbstractOrderFragment extends PaymentFragment {

    /**
     * Holds the source account control; set in createForm and read when the request is built.
     */
    protected AccountsControl from;
    protected ValidateControl sum;
    @Override
    protected void createForm() throws NoPayAccountsException {

        // When editing an existing order form, the combobox is preselected with its source
        // account; the last argument is true only when an order is present.
        from = formLayout.addAccountsControl(Field.newCombobox("from", R.string.payment_from, getAccountComboboxType(), orderForm == null ? null : orderForm.getFrom(), order != null), this);

        final Recipient recipient = getRecipient();
        // The label is added only when there is a recipient whose short value is non-empty.
        String recipientAccountNumber = recipient == null ? null : recipient.getShortValue();
        if (!TextUtils.isEmpty(recipientAccountNumber)) {
            formLayout.addLabelControl(R.string.payment_to, recipientAccountNumber)
                    .setAction(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the recipient label opens a popup with its details under the
                            // fragment tag "up".
                            RecipientPopup.newInstance(recipient).show(getFragmentManager(), "up");
                        }
                    });
        }
        String details = getPurpose();
        if (!TextUtils.isEmpty(details)) {
            formLayout.addLabelControl(R.string.template_pay_details_label, details);
        }
        // Prefilled from getSum(), which may return null and leave the field empty.
        sum = formLayout.addTextbox(Field.newTextbox(R.string.payment_sum, getSum(), true, true, true));
        viewsState.setBtnText(getBtnText());
    }

    protected abstract @StringRes int getBtnText();

    @Nullable
    protected abstract String getSum();

    @Nullable
    protected abstract String getPurpose();

    @Nullable
    protected abstract Recipient getRecipient();

    @NonNull
    protected abstract AccountComboboxType getAccountComboboxType();

    @Override
    protected Request createRequest() {
        // Combines the user's chosen account and sum with the order, template and PFM category ids
        // from the base class.
        return new PayOrderRequest(from.getValue(), sum.getValue(), getOrderId(), getTemplateId(), getPfmCategoryCode());
    }
}
