/*
 * Models a payment card as a product the user can pay with, built either from a JSON object by the
 * static parse method or from a Parcel by the CREATOR. Parsing fills the fields once, and the
 * getters then serve both the Product and PayProduct views of the card. The card id feeds the id,
 * the product key and pay-target matching. The ownBank flag picks the icon, and canPay controls
 * whether the card appears on the finances page.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class B2PCard implements Product, PayProduct, Parcelable {
    /**
     * This is resolved when the class loads, so the application context must already be available
     * before any B2PCard is touched.
     */
    private static final String CARD_OF_ANOTHER_BANK = FakturaApp.getContext().getString(R.string.card_of_another_bank);
    private long cardId;
    private String name;
    protected String panTail;
    private boolean canPay;
    protected boolean ownBank;
    private BankIcon icon;

    /**
     * A null json gives a card with default fields: cardId 0, null name and panTail, both flags
     * false and no icon.
     */
    public static B2PCard parse(JSONObject json) {
        B2PCard card = new B2PCard();
        if (json == null) return card;

        card.cardId = json.optLong("cardId");
        // A missing or null alias falls back to the generic "card of another bank" label.
        card.name = JsonParser.getNullableString(json, "alias", CARD_OF_ANOTHER_BANK);
        // The raw tail is inserted into the pan_mask format string, so panTail holds display text
        // rather than bare digits.
        card.panTail = FakturaApp.getAppContext().getString(R.string.pan_mask, JsonParser.getNullableString(json, "panTail"));

        card.canPay = json.optBoolean("canPay");
        card.ownBank = json.optBoolean("ownBank");
        card.icon = BankIcon.parse(json.optJSONObject("icon"));

        return card;
    }

    protected B2PCard() {
    }

    /**
     * The fields are read in exactly the order writeToParcel writes them; changing one order
     * without the other corrupts every field after it.
     */
    protected B2PCard(Parcel in) {
        cardId = in.readLong();
        name = in.readString();
        panTail = in.readString();
        canPay = in.readByte() == 1;
        ownBank = in.readByte() == 1;
        icon = in.readParcelable(BankIcon.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(cardId);
        dest.writeString(name);
        dest.writeString(panTail);
        dest.writeByte((byte) (canPay ? 1 : 0));
        dest.writeByte((byte) (ownBank ? 1 : 0));
        dest.writeParcelable(icon, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public long getId() {
        return cardId;
    }

    @Override
    public String getProductName() {
        return name;
    }

    @Override
    public String getProductId() {
        // The prefix keeps card keys apart from other products' keys, so cardId 42 gives "BC_42".
        return "BC_" + cardId;
    }

    @Override
    public String getNextDate(Context context, Double sum) {
        return panTail;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean isShowInHiddenProducts() {
        return false;
    }

    @Override
    public boolean isShowAtFinancesPage() {
        return canPay;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    /**
     * A no-op, matching isHidden always returning false and canChangeVisibility refusing
     * visibility changes.
     */
    @Override
    public void setHidden(boolean hidden) {
    }

    @Override
    public Account getAccount() {
        return null;
    }

    @Override
    public int getProductType() {
        return 5;
    }

    @Override
    public int getIcon() {
        return ownBank ? R.mipmap.ic_launcher : R.drawable.ic_another_bank;
    }

    @Override
    public int getPayType() {
        return OTHER_CARD;
    }

    @Override
    public Double getPaySum(PayProduct product) {
        return null;
    }

    @Override
    public String getPayName() {
        return name;
    }

    @Override
    public String getNumber() {
        return panTail;
    }

    @Override
    public Double getTotalSum() {
        return null;
    }

    @Override
    public Currency getCurrency() {
        return Currency.RUB;
    }

    @Override
    public Currency getCurrency(int positionInList) {
        return null;
    }

    @Override
    public int getPayLogo() {
        return ownBank ? R.mipmap.ic_launcher : R.drawable.ic_another_bank;
    }

    /**
     * The cast assumes that any product reporting the OTHER_CARD pay type is a B2PCard. Two cards
     * match only when their cardIds are equal.
     */
    @Override
    public boolean equalIds(PayProduct product) {
        return product != null && getPayType() == product.getPayType() &&
                cardId == ((B2PCard) product).cardId;
    }

    public boolean canPay() {
        return canPay;
    }

    public boolean isOwnBank() {
        return ownBank;
    }

    public BankIcon getBankIcon() {
        return icon;
    }

    @Override
    public boolean canRename() {
        return true;
    }

    @Override
    public boolean canChangeVisibility() {
        return false;
    }

    @Override
    public boolean canDelete() {
        return true;
    }

    @Override
    public boolean isClose() {
        return false;
    }

    @Override
    public String getCloseDate() {
        return null;
    }

    @Override
    public Double getListSum(int positionInList) {
        return null;
    }

    @Override
    public Double getNextListSum(int positionInList) {
        return null;
    }

    public boolean cardForOnlyInnerTransfer() {
        return false;
    }

    public static final Creator<B2PCard> CREATOR = new Creator<B2PCard>() {
        @Override
        public B2PCard createFromParcel(Parcel in) {
            return new B2PCard(in);
        }

        @Override
        public B2PCard[] newArray(int size) {
            return new B2PCard[size];
        }
    };
}
