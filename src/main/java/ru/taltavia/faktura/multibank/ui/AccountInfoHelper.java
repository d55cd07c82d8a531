/*
 * Builds an expandable toolbar panel that lists the codes of an account and a card, and formats a
 * plain-text details block for an account. The public addCodes inflates the layout and wraps its
 * inner LinearLayout in a helper inherited from PropsHelper. It then feeds the account's codes,
 * and after them the card's codes, through the private addCodes, which picks a row kind for each
 * code type. The panel is returned only if at least one row was actually added; otherwise the
 * result is null. getAccountDetails resolves the bank from an id when given one, and appends each
 * present field as a "label: value" line.
 */
package ru.taltavia.faktura.multibank.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.Account;
import ru.taltavia.faktura.multibank.model.AccountCode;
import ru.taltavia.faktura.multibank.model.BankDetails;
import ru.taltavia.faktura.multibank.model.Card;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;

/**
 * <p>
 * Class to manage addition of account codes to UI.
 * </p>
 */
public class AccountInfoHelper extends PropsHelper {

    /**
     * Instances are created only inside addCodes, each bound to the inner container of a freshly
     * inflated panel.
     */
    private AccountInfoHelper(LinearLayout rootLayout) {
        super(rootLayout);
    }

    /**
     * Adds CODES info under description in  panel.
     *
     * @param context context
     * @param account account to add code info for
     * @param card    card to add code info for
     */
    @Nullable
    public static View addCodes(Context context, Account account, Card card) {
        // With neither an account nor a card there is nothing to show, and the currency lookup
        // below would dereference null.
        if(account == null && card == null){
            return null;
        }
        View accountInfoView = View.inflate(context, R.layout.expand_toolbar, null);
        if (FakturaApp.isLiteMode()) {
            accountInfoView.setBackgroundColor(UiUtils.TOOLBAR_BG_DARK_COLOR);
        }
        LinearLayout container = (LinearLayout) accountInfoView.findViewById(R.id.inner_layout);
        final AccountInfoHelper accountInfoHelper = new AccountInfoHelper(container);

        // The account's currency wins when both are given; the card's currency is used only when
        // the account is null.
        final Currency currency = account == null ? card.getCurrency() : account.getCurrency();

        boolean codesAdded = false;
        // The OR-assign evaluates both calls, so the card's codes are still added even when the
        // account's codes already produced rows.
        codesAdded |= addCodes(accountInfoHelper, currency, account == null ? null : account.getCodes());
        codesAdded |= addCodes(accountInfoHelper, currency, card == null ? null : card.getCodes());

        // Returning null lets callers skip attaching an empty panel, for example when both code
        // lists are null or empty, or when no row was added.
        if (!codesAdded) {
            return null;
        }

        return accountInfoView;
    }

    private static boolean addCodes(@NonNull AccountInfoHelper accountInfoHelper,
                                    @Nullable Currency currency,
                                    @Nullable List<AccountCode> codes) {
        // A null or empty list adds no rows and reports false.
        if (codes == null || codes.isEmpty()) {
            return false;
        }
        boolean exist = false;
        for (AccountCode code : codes) {
            boolean add;
            // Type 0 is a numeric value shown with the currency, type 1 becomes a props view
            // (third argument true), and any other type becomes a plain string row.
            switch (code.getType()) {
                case 0:
                    add = accountInfoHelper.addDoubleInline(code.getName(), code.getDoubleValue(), currency);
                    break;
                case 1:
                    add = accountInfoHelper.addPropsView(code.getName(), code.getValue(), true);
                    break;
                default:
                    add = accountInfoHelper.addStringInline(code.getName(), code.getValue());
            }
            // Once any row has been added, the flag stays true for the rest of the loop, so the
            // result is the OR of all add results.
            if (add || exist) {
                exist = true;
            }
        }
        return exist;
    }

    /**
     * Get account's details with CODES.
     *
     * @param context    context
     * @param number     number
     * @param bankId     bank id
     * @param currency   currency
     * @param ownerLabel owner label
     * @return details string
     */
    public static String getAccountDetails(Context context, String number, long bankId, Currency currency, String ownerLabel) {
        // Whatever the bank lookup returns is passed to the overload below, which leaves out the
        // bank line when it is null.
        return getAccountDetails(context, number, BanksHelper.getBankInfo(bankId), currency, ownerLabel);
    }

    /**
     * Get account's details with CODES.
     *
     * @param context    context
     * @param number     number
     * @param bank       bank
     * @param currency   currency
     * @param ownerLabel owner label
     * @return details string
     */
    public static String getAccountDetails(Context context, String number, BankDetails bank,
                                           Currency currency, String ownerLabel) {
        // Every appended field ends with a newline, so a non-empty result has a trailing newline
        // and the result is empty when all four inputs are missing.
        StringBuilder builder = new StringBuilder();
        if(!TextUtils.isEmpty(number)) {
            builder.append(context.getString(R.string.account_props_number)).append(": ")
                    .append(number).append("\n");
        }
        if (bank != null) {
            builder.append(bank.getDetails(context)).append("\n");
        }

        if (currency != null) {
            builder.append(context.getString(R.string.account_props_currency_long)).append(": ")
                    .append(currency.toString()).append("\n");
        }

        if (!TextUtils.isEmpty(ownerLabel)) {
            builder.append(context.getString(R.string.account_props_owner_long)).append(": ")
                    .append(ownerLabel).append("\n");
        }

        return builder.toString();
    }
}
