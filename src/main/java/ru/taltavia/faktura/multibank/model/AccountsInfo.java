/*
 * Holds the user's accounts, b2p cards and bonus totals parsed from a products response, plus a
 * flag saying whether accounts may be cached. The static parse fills a given instance only for
 * type modes ALL or ACCOUNTS. Lookup methods then search these lists by position, id or a
 * composite key. The b2p card methods change the list in place. The Parcel code writes and reads
 * the four fields in one fixed order.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.util.NumberUtils;

/**
 * Получение полного списка продуктов со счетами и картами
 */

public class AccountsInfo implements Parcelable {
    /**
     * Lists may be null: the public one-list constructor leaves b2pCards and bonusTotals null,
     * which is why lookups check for null.
     */
    public ArrayList<Account> accounts;
    protected ArrayList<B2PCard> b2pCards;
    private ArrayList<BonusTotal> bonusTotals;
    private boolean canCacheAccounts;

    /**
     * For other type modes the instance is returned unchanged. If "accounts" is absent, accounts
     * and b2pCards keep their earlier values, but bonusTotals is still replaced.
     */
    protected static AccountsInfo parse(AccountsInfo accountsInfo, JSONObject response, ProductsInfo.TypeMode typeMode, BankSettings bankSettings) throws JSONException {
        JSONObject accountsObj = response.optJSONObject("accounts");
        if (typeMode == ProductsInfo.TypeMode.ALL || typeMode == ProductsInfo.TypeMode.ACCOUNTS) {
            if (accountsObj != null) {
                //карты
                accountsInfo.accounts = AccountsInfo.parse(accountsObj.optJSONArray("accounts"));

                JSONArray b2pCardsArr = accountsObj.optJSONArray("b2pCards");
                int b2pCardsLen = b2pCardsArr == null ? 0 : b2pCardsArr.length();
                // Replaced with a fresh list even when the array is missing, so older b2p cards do
                // not survive a reparse.
                accountsInfo.b2pCards = new ArrayList<>(b2pCardsLen);
                if (b2pCardsLen > 0) {
                    for (int i = 0; i < b2pCardsLen; i++) {
                        // Unlike bonus totals, the B2PCard.parse result is added without a null
                        // check.
                        B2PCard card = B2PCard.parse(b2pCardsArr.optJSONObject(i));
                        accountsInfo.b2pCards.add(card);
                    }
                }
            }
            //бонусы
            JSONArray bonusArr = response.optJSONArray("bonusTotals");
            int bonusLen = bonusArr == null ? 0 : bonusArr.length();
            accountsInfo.bonusTotals = new ArrayList<>(bonusLen);
            if(bonusLen > 0){
                for (int i = 0; i < bonusLen; i++) {
                    JSONObject obj = bonusArr.optJSONObject(i);
                    BonusTotal bonusTotal = BonusTotal.parse(obj, bankSettings);
                    // Entries that BonusTotal.parse rejects as null are dropped.
                    if(bonusTotal != null){
                        accountsInfo.bonusTotals.add(bonusTotal);
                    }
                }
            }
        }
        return accountsInfo;
    }

    /**
     * Never returns null; a null array gives an empty list. Null accounts are skipped, as are
     * credit accounts with no limits or whose first limit has no cards.
     */
    public static ArrayList<Account> parse(JSONArray accountsArr) {
        int accountsLen = accountsArr == null ? 0 : accountsArr.length();
        ArrayList<Account> accounts = new ArrayList<>(accountsLen);

        for (int i = 0; i < accountsLen; i++) {
            Account account = Account.parse(accountsArr.optJSONObject(i));
            if (account != null) {
                if (account.isCRD() && (account.getLimits().isEmpty()
                        || account.getLimits().get(0).getCards().isEmpty()))
                    continue;//для кредитных карт дополнительно нужно проверять карты,
                // чтобы убрать случаи, когда кредитная карта без кода карты
                accounts.add(account);
            }
        }

        return accounts;
    }

    public AccountsInfo(ArrayList<Account> accounts) {
        this.accounts = accounts;
    }

    protected AccountsInfo(ArrayList<Account> accounts, ArrayList<B2PCard> b2pCards) {
        this.accounts = accounts;
        this.b2pCards = b2pCards;
    }

    protected AccountsInfo() {
        this.accounts = new ArrayList<>(0);
        this.b2pCards = new ArrayList<>(0);
    }

    public ArrayList<Account> getAccounts() {
        return accounts;
    }

    /**
     * Out-of-range or negative positions give null instead of throwing.
     */
    public Account getAccountByPos(int pos) {
        return accounts == null || accounts.isEmpty() || pos < 0 || pos >= accounts.size()
                ? null : accounts.get(pos);
    }

    public ArrayList<B2PCard> getB2pCards() {
        return b2pCards;
    }

    public Account getAccountById(long accountId) {
        if (accounts != null && !accounts.isEmpty()) {
            for (Account account : accounts) {
                if (account.getId() == accountId)
                    return account;
            }
        }
        return null;
    }

    public BonusTotal getBonusTotalById(Long id) {
        if(id != null && bonusTotals != null && !bonusTotals.isEmpty()){
            for (BonusTotal bonusTotal : bonusTotals) {
                if(id == bonusTotal.getLoyaltyId())
                    return bonusTotal;
            }
        }
        return null;
    }

    /**
     * When there is nothing to filter, the same null or empty list instance is returned. Otherwise
     * a new list holds the cards whose canPay is true.
     */
    public ArrayList<B2PCard> getPayerB2pCards() {
        if(b2pCards == null || b2pCards.isEmpty()) return b2pCards;

        ArrayList<B2PCard> payerCards = new ArrayList<>(b2pCards.size());
        for (B2PCard b2pCard : b2pCards) {
            if(b2pCard.canPay())
                payerCards.add(b2pCard);
        }
        return payerCards;
    }

    public boolean isEmptyAccounts() {
        return accounts == null || accounts.isEmpty();
    }

    /**
     * True only when both accounts and b2p cards are null or empty.
     */
    public boolean isEmptyPayProducts() {
        return (accounts == null || accounts.isEmpty()) && (b2pCards == null || b2pCards.isEmpty());
    }

    public void addB2pCard(B2PCard b2PCard) {
        if (b2pCards == null)
            b2pCards = new ArrayList<>(5);

        b2pCards.add(b2PCard);
    }

    public void removeB2pCard(long cardId) {
        if (b2pCards != null) {
            for (B2PCard b2pCard : b2pCards) {
                // Returning right after remove ends iteration before the list is touched again.
                // Only the first card with that id is removed.
                if (b2pCard.getId() == cardId) {
                    b2pCards.remove(b2pCard);
                    return;
                }
            }
        }
    }

    /**
     * Key format: account id, then an optional "#" and card aux code. A leading "AC" drops the
     * first three characters. Example: "AC-57#B1" gives id 57 and the card in account 57 whose aux
     * code equals B1 ignoring case, while "57" gives account 57 itself.
     */
    public PayProduct getAccountOrCardById(String key) {
        if(TextUtils.isEmpty(key) || accounts == null || accounts.isEmpty()) return null;

        String[] keys = key.split("#");
        if (keys[0].startsWith("AC")) keys[0] = keys[0].substring(3);
        long accountsId = NumberUtils.parseLong(keys[0], 0L);
        String param = keys.length > 1 ? keys[1] : null;
        // An id that parses to 0, the default passed to parseLong, yields null.
        if (accountsId == 0) return null;
        if (TextUtils.isEmpty(param)) {
            for (Account account : accounts)
                if (accountsId == account.getId())
                    return account;
        } else {
            for (Account account : accounts) {
                if (accountsId != account.getId())
                    continue;

                for (Limit limit : account.getLimits()) {
                    for (Card card : limit.getCards()) {
                        if (param.equalsIgnoreCase(card.getAuxInfoCode())) {
                            return card;
                        }
                    }
                }
            }
        }
        return null;
    }

    public boolean isCanCacheAccounts() {
        return canCacheAccounts;
    }

    public void setCanCacheAccounts(boolean canCacheAccounts) {
        this.canCacheAccounts = canCacheAccounts;
    }

    /**
     * Read order must match writeToParcel; the flag is stored as byte 1 or 0.
     */
    protected AccountsInfo(Parcel in) {
        accounts = in.createTypedArrayList(Account.CREATOR);
        b2pCards = in.createTypedArrayList(B2PCard.CREATOR);
        bonusTotals = in.createTypedArrayList(BonusTotal.CREATOR);
        canCacheAccounts = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(accounts);
        dest.writeTypedList(b2pCards);
        dest.writeTypedList(bonusTotals);
        dest.writeByte((byte) (canCacheAccounts ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns this instance unchanged.
     */
    public AccountsInfo optimizeForCache() {
        return this;
    }

    public static final Creator<AccountsInfo> CREATOR = new Creator<AccountsInfo>() {
        @Override
        public AccountsInfo createFromParcel(Parcel in) {
            return new AccountsInfo(in);
        }

        @Override
        public AccountsInfo[] newArray(int size) {
            return new AccountsInfo[size];
        }
    };

    /**
     * Removes by equals and needs b2pCards to be non-null.
     */
    public void dellCard(B2PCard mSelectedCard) {
        b2pCards.remove(mSelectedCard);
    }
}
