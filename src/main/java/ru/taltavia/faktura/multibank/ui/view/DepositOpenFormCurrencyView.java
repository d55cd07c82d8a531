/*
 * Displays and validates one currency block of the deposit opening form. init inflates the term
 * layout and wraps it in a TermHolder that renders a DepositOpenFormTerm. setData stores the term
 * as a tag, which getDepositOpenFormTerm, update and both validators later read back. validateSum
 * and validateAccounts return a localized message or null, worded according to the host.
 * showValidateError displays that message and switches the border, and isShowError reports whether
 * an error text is currently shown.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.DepositOpenFormTerm;
import ru.taltavia.faktura.multibank.model.DepositOpenServiceForm;
import ru.taltavia.faktura.multibank.ui.adapter.DepositProductsAdapter;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;

/**
 * Контейнер ввода суммы и счета для базовой валюты
 */

public class DepositOpenFormCurrencyView extends FrameLayout {
    /**
     * Built in init around this view itself, so holder.itemView is this view and its tag is the
     * same one getTag reads.
     */
    private TermHolder holder;

    public DepositOpenFormCurrencyView(Context context) {
        super(context);
        init(context);
    }

    public DepositOpenFormCurrencyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DepositOpenFormCurrencyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        //noinspection ConstantConditions
        inflate(context, R.layout.deposit_product_open_term, this);
        holder = new TermHolder(this);
    }

    /**
     * Must be called before validateSum or validateAccounts, because they read the stored term and
     * dereference it.
     */
    public void setData(final DepositOpenFormTerm term) {
        holder.setData(term);
        //noinspection ConstantConditions
        holder.itemView.setTag(R.id.tag_open_deposit_term, term);
    }

    /**
     * Returns null until setData has been called.
     */
    public DepositOpenFormTerm getDepositOpenFormTerm() {
        return (DepositOpenFormTerm) getTag(R.id.tag_open_deposit_term);
    }

    /**
     * Проверяет поле "Сумма вклада"
     *
     * @return сообщение об ошикбе (null, если ошибки нет)
     */
    public String validateSum(DepositOpenFormCurrenciesView.ValidateDepositCurrencies host) {
        DepositOpenFormTerm term = getDepositOpenFormTerm();
        DepositOpenServiceForm.Term serviceTerm = term.getServiceTerm();
        Currency currency = term.getCurrency();
        Double min = term.getMinDepositAmount();
        Double max = term.getMaxDepositAmount();

        Currency currencyMin = term.getMinDepositCurrency();
        Currency currencyMax = term.getMaxDepositCurrency();
        if (serviceTerm == null) {
            return getContext().getString(host.isOnlyOneSumForOpenMulti() ? R.string.check_for_at_least_one_currency : R.string.check_form);
        }
        if (serviceTerm.getAmount() == null ||
                (currency != null && min != null && currency.equals(currencyMin) && serviceTerm.getAmount() < min) ||
                (currency != null && max != null && currency.equals(currencyMax) && serviceTerm.getAmount() > max)) {
            return getContext().getString(host.isOnlyOneSumForOpenMulti() ? R.string.specify_correct_amount_of_deposit_at_least_one_currency : R.string.specify_correct_amount_of_deposit);
        }
        return null;
    }

    /**
     * Проверяет поля, связанные со счетами
     *
     * @param host валидируемый
     * @return сообщение об ошибке (null, если ошибки нет)
     */
    public String validateAccounts(DepositOpenFormCurrenciesView.ValidateDepositCurrencies host) {
        DepositOpenFormTerm term = getDepositOpenFormTerm();
        DepositOpenServiceForm.Term serviceTerm = term.getServiceTerm();
        if (serviceTerm == null) {
            return getContext().getString(host.isOnlyOneSumForOpenMulti() ? R.string.check_for_at_least_one_currency : R.string.check_form);
        } else if (serviceTerm.getAccountForOpen() == null && serviceTerm.getAmount() != null) {
            return getContext().getString(R.string.check_correctness_of_write_off_account);
        } else if (host.isCapitalizationOnOtherAccount() && serviceTerm.getAccountForPercent() == null && term.hasAccountsForPercent()) {
            return getContext().getString(R.string.check_correctness_of_account_for_interest);
        } else if (serviceTerm.getAccountForReturn() == null && term.hasAccountsForReturn()) {
            return getContext().getString(R.string.check_correctness_of_account_for_deposit_return);
        }
        return null;
    }

    /**
     * A null or empty message clears the error text and restores the normal border. isShowError
     * reads that same text.
     */
    public void showValidateError(String message) {
        if (TextUtils.isEmpty(message)) {
            UiUtils.setBackgroundResource(holder.currencyLayout, R.drawable.selectable_square_border_bg);
            holder.errorText.setText(null);
        } else {
            UiUtils.setBackgroundResource(holder.currencyLayout, R.drawable.selectable_square_error_bg);
            holder.errorText.setText(message);
        }
    }

    /**
     * Обновляет данные продукта
     */
    public void update() {
        // update re-renders the holder from the stored term.
        if (holder == null) {
            return;
        }
        holder.setData(getDepositOpenFormTerm());
    }

    /**
     * Стоит ли заливка ошибки
     *
     * @return имеет ли ошибку базовый контейнер
     */
    public boolean isShowError() {
        // Returns true while the error text is non-empty, which follows the last non-empty message
        // passed to showValidateError.
        return holder.errorText.getText().length() > 0;
    }

    /**
     * Extends the adapter's currency holder with a note under the sum, an error text and the
     * bordered currency container.
     */
    public static class TermHolder extends DepositProductsAdapter.CurrencyDepositHolder {
        SumTextView sumForOpen;
        TextView errorText;
        View currencyLayout;

        TermHolder(View itemView) {
            super(itemView);

            TextView rateTitle = (TextView) itemView.findViewById(R.id.rate_title);
            rateTitle.setText(R.string.rate);
            sumForOpen = (SumTextView) itemView.findViewById(R.id.sum_for_open);
            errorText = (TextView) itemView.findViewById(R.id.error_text);
            currencyLayout = itemView.findViewById(R.id.currency_layout);
            UiUtils.setBackgroundResource(currencyLayout, R.drawable.selectable_square_border_bg);
        }

        public void setData(DepositOpenFormTerm data) {
            Double selectedDepositAmount = data.getSelectedDepositAmount();
            final Currency currency = data.getCurrency();
            super.setData(currency, data.getRate(), data.getPeriods(), selectedDepositAmount, currency);

            // With no selected amount, the title prompts for input and may wrap onto several
            // lines.
            if (selectedDepositAmount == null) {
                sumTitle.setText(R.string.enter_deposit_sum);
                sumTitle.setSingleLine(false);
            } else {
                sumTitle.setText(R.string.sum_of_deposit);
                sumTitle.setSingleLine(true);
            }

            final Currency selectedAccountForOpenCurrency = data.getSelectedAccountForOpenCurrency();
            final Double entryAmount = data.getEntryAmount();
            String message = null;
            // A note is produced only when an amount is selected. If a debit account is chosen
            // whose currency has an empty code, the note says there is no initial payment.
            // Otherwise an exchange note appears when the entry amount differs from the selected
            // amount, or when there is an exchange amount and the account currency differs from
            // the deposit's. Example: selected 1000, entry 900 and no exchange amount gives an
            // exchange note for 900 in the account currency.
            if (selectedDepositAmount != null) {
                if (TextUtils.isEmpty(selectedAccountForOpenCurrency == null ? null : selectedAccountForOpenCurrency.getCode())
                        && data.getSelectedAccountForOpen() != null) {
                    message = sumForOpen.getContext().getString(R.string.without_initial_payment);
                } else if ((entryAmount != null && !NumberUtils.equals(selectedDepositAmount, entryAmount))
                        || (data.getExchangeAmount() != null && !currency.equals(selectedAccountForOpenCurrency))) {
                    // The exchange amount takes priority over the entry amount whenever it is
                    // present.
                    Double sum = (data.getExchangeAmount() != null) ? data.getExchangeAmount() : entryAmount;
                    message = sumForOpen.getContext().getString(R.string.deposit_currency_exchange_out,
                            NumberUtils.formatSum(sum) + " " + SumTextView.formatCurrency(selectedAccountForOpenCurrency, false));
                }
            }
            // The note view is visible only when there is a message, so any stale note from an
            // earlier call is hidden.
            if (message != null) {
                sumForOpen.setVisibility(View.VISIBLE);
                sumForOpen.setText(message);
            } else {
                sumForOpen.setVisibility(View.GONE);
            }
        }
    }
}
