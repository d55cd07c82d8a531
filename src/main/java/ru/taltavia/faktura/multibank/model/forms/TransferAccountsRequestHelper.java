/*
 * Supplies the account choices for the two sides of a transfer screen, narrowing or replacing the
 * inherited account list according to the transfer section fixed at construction.
 * mergeAccountsWithDeposit must run after the inherited info is loaded and before any list is
 * requested, because it fills onlyAccount and exchangeAccounts, which the deposit branches of
 * getPayProductsListForType and getExcludeId read. The pinned account id comes from the fragment's
 * arguments through getOnlyAccountId.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.os.Bundle;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.datamanager.AccountsListsHelper;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.Account;
import ru.taltavia.faktura.multibank.model.AccountsInfo;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.DepositContractAccount;
import ru.taltavia.faktura.multibank.model.PayProductsList;
import ru.taltavia.faktura.multibank.ui.fragment.TransferInnerFragment;

public class TransferAccountsRequestHelper extends AccountsRequestHelper {
    private TransferInnerFragment fragment;
    /**
     * Section fixed for this helper's life. Every override branches on it, and it is distinct from
     * the AccountComboboxType parameter also named type.
     */
    private TransferInnerFragment.Section type;
    /**
     * Deposit account pinned to one side in the deposit replenish and take-off modes. It stays
     * null until mergeAccountsWithDeposit finds it.
     */
    private Account onlyAccount;
    /**
     * Exchange accounts taken from the fragment, with entries swapped for matching objects from
     * info by mergeAccountsWithDeposit.
     */
    private ArrayList<Account> exchangeAccounts;

    public TransferAccountsRequestHelper(TransferInnerFragment fragment, Bundle arguments, TransferInnerFragment.Section type) {
        super(fragment, arguments);
        this.fragment = fragment;
        this.type = type;
    }

    @Override
    protected PayProductsList getPayProductsListForType(AccountComboboxType type, String currency, boolean useDefaultCurrency, int direction, String mobileToCardFilter) {
        //в режиме пополнения карты показываем только выбранную карту
        if (this.type == TransferInnerFragment.Section.CARD_REPLENISH && direction == 1) {
            // Direction 1 is the receiving side, whose id getOnlyAccountId reads with getToId, so
            // the card being replenished is the only choice there.
            return AccountsListsHelper.getProductsByIds(info, new ArrayList<SelectItem>() {
                {
                    add(SelectItem.fromOnlyId(getOnlyAccountId()));
                }
            });
        }

        //в режиме обменника всегда берем счета обмена
        AccountsInfo resultInfo = info;
        if (this.type == TransferInnerFragment.Section.DEPOSIT_EXCHANGE) {
            resultInfo = new AccountsInfo(exchangeAccounts);
        } else if ((this.type == TransferInnerFragment.Section.DEPOSIT_REPLENISH && direction == 1) || (this.type == TransferInnerFragment.Section.DEPOSIT_TAKE_OFF && direction == 0)) {
            resultInfo = new AccountsInfo(new ArrayList<Account>() {
                {
                    add(onlyAccount);
                }
            });
        }
        // Here type is the combobox parameter, not the section field. The chosen info, currency
        // and filter go to the shared validator.
        return AccountsListsHelper.validateAccountsInfo(resultInfo, type, currency, useDefaultCurrency, mobileToCardFilter);
    }

    @Override
    protected String getExcludeId(int direction) {
        // Excludes the pinned product from the opposite side. For example, in take-off the deposit
        // is shown alone at direction 0 and removed from the direction 1 list. Null means nothing
        // is excluded.
        if (type == TransferInnerFragment.Section.DEPOSIT_REPLENISH && direction == 0
                || type == TransferInnerFragment.Section.DEPOSIT_TAKE_OFF && direction == 1) {
            return onlyAccount == null ? null : onlyAccount.getProductId();
        } else if (type == TransferInnerFragment.Section.CARD_REPLENISH && direction == 0) {
            return getOnlyAccountId();
        }
        return null;
    }

    @Override
    protected boolean getAlwaysAccount(AccountComboboxType type) {
        // In exchange mode both comboboxes are forced to accounts. In the deposit modes only the
        // side holding the pinned deposit is forced.
        return (this.type == TransferInnerFragment.Section.DEPOSIT_EXCHANGE)
                || (this.type == TransferInnerFragment.Section.DEPOSIT_TAKE_OFF && type == AccountComboboxType.OWN_ACC_WRITE_OFF)
                || (this.type == TransferInnerFragment.Section.DEPOSIT_REPLENISH && type == AccountComboboxType.OWN_ACC_WRITE_ON);
    }

    @Override
    protected boolean canAddNewAccountInControl() {
        BankSettings settings = BanksHelper.getSelectedBankSettings();
        // Opening a new account from the control is offered only in currency exchange, and only
        // when the selected bank's settings exist and allow it.
        return settings != null && settings.isOpenAccountEnabled() && type == TransferInnerFragment.Section.CURRENCY_EXCHANGE;
    }

    private String getOnlyAccountId() {
        Bundle arguments = fragment.getArguments();
        // Replenish modes pin the destination id and take-off pins the source id. Other sections
        // have no pinned account and get null.
        if (type == TransferInnerFragment.Section.DEPOSIT_REPLENISH || type == TransferInnerFragment.Section.CARD_REPLENISH) {
            return fragment.getToId(arguments);
        } else if (type == TransferInnerFragment.Section.DEPOSIT_TAKE_OFF) {
            return fragment.getFromId(arguments);
        }
        return null;
    }

    public void mergeAccountsWithDeposit() {
        // Without loaded accounts nothing is resolved, and onlyAccount and exchangeAccounts keep
        // their earlier values.
        if (info == null || info.isEmptyAccounts()) return;

        String accountExcludeId = getOnlyAccountId();

        if (accountExcludeId != null) {
            for (Account account : info.getAccounts()) {
                // The first account whose product id matches wins.
                if (accountExcludeId.equals(account.getProductId())) {
                    onlyAccount = account;
                    break;
                }
            }
        }

        // A replenished deposit that is absent from the list falls back to the fragment's contract
        // account, which may still give null.
        if (type == TransferInnerFragment.Section.DEPOSIT_REPLENISH && onlyAccount == null) {
            DepositContractAccount contractAccount = fragment.getDepositContractAccountForReplenish();
            onlyAccount = contractAccount == null ? null : contractAccount.getAccount();
        }

        //заменяем счета обмена счетами с тем же id из общего списка
        exchangeAccounts = fragment.getExchangeAccounts();
        if (exchangeAccounts != null && !exchangeAccounts.isEmpty()) {
            // Each exchange entry with the same getId as an account in info is replaced in place
            // by that account, so exchange mode lists info's own account objects. Entries with no
            // match stay as the fragment gave them.
            for (Account account : info.getAccounts()) {
                for (int i = 0; i < exchangeAccounts.size(); i++) {
                    if (account.getId() == exchangeAccounts.get(i).getId()) {
                        exchangeAccounts.set(i, account);
                    }
                }
            }
        }
    }
}
