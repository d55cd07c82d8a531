/*
 * Holds one operation type's availability setting: a mode plus the card codes it applies to.
 * convertToSetting builds it from a JSON object and keeps only codes that match a card in the
 * supplied limits. It falls back to DISABLED when WITH_CARDS ends up with no matching code.
 * isAvailableForCardOrAccount answers per card code, and getCards maps the stored codes back to
 * Card objects. The Parcel methods write and read the mode name and then the code list, in the
 * same order.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class AccountSetting implements Parcelable {
    private AccountSettings.Mode mode = AccountSettings.Mode.DISABLED;
    private ArrayList<String> cardInfoCodes = new ArrayList<>();

    private AccountSetting() {
    }

    protected AccountSetting(Parcel in) {
        // A null name, written when mode is null, comes back as DISABLED through getMode.
        mode = AccountSettings.Mode.getMode(in.readString());
        // Fills the list already created by the field initializer, so the order here must match
        // writeToParcel: mode string first, then codes.
        in.readStringList(cardInfoCodes);
    }

    protected static AccountSetting convertToSetting(JSONObject obj, List<Limit> limits) {
        AccountSetting result = new AccountSetting();
        if(obj == null) return result;

        result.mode = AccountSettings.Mode.getMode(JsonParser.getNullableString(obj, "mode"));
        JSONArray cardInfoCodesArr = obj.optJSONArray("cardInfoCodes");
        int len = (cardInfoCodesArr == null) ? 0 : cardInfoCodesArr.length();

        for (int i = 0; i < len; i++) {
            String code = cardInfoCodesArr.optString(i);
            // With null limits no code can be confirmed, so every code is dropped.
            if (limits == null || TextUtils.isEmpty(code))
                continue;

            // The break leaves only the inner card loop, so a code matching cards in two limits is
            // added once per limit.
            for (Limit limit : limits) {
                ArrayList<Card> cards = (ArrayList<Card>) limit.getCards();
                for (Card card : cards) {
                    if(code.equalsIgnoreCase(card.getAuxInfoCode())){
                        result.cardInfoCodes.add(code);
                        break;
                    }
                }
            }
        }

        // Example: mode "WITH_CARDS" with codes ["A1"], where no card has aux code a1, leaves the
        // list empty, so the setting becomes DISABLED.
        if(result.mode == AccountSettings.Mode.WITH_CARDS && result.cardInfoCodes.isEmpty()){
            result.mode = AccountSettings.Mode.DISABLED;
        }

        return result;
    }

    /**
     * WITHOUT_CARDS allows any code and DISABLED allows none. WITH_CARDS uses a case-sensitive
     * contains, unlike the case-insensitive matching used when the codes were stored.
     */
    public boolean isAvailableForCardOrAccount(String cardCode){
        return mode == AccountSettings.Mode.WITHOUT_CARDS
                || (mode == AccountSettings.Mode.WITH_CARDS && cardInfoCodes.contains(cardCode));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mode == null ? null : mode.name());
        dest.writeStringList(cardInfoCodes);
    }

    public static final Creator<AccountSetting> CREATOR = new Creator<AccountSetting>() {
        @Override
        public AccountSetting createFromParcel(Parcel in) {
            return new AccountSetting(in);
        }

        @Override
        public AccountSetting[] newArray(int size) {
            return new AccountSetting[size];
        }
    };

    public AccountSettings.Mode getMode() {
        return mode;
    }

    /**
     * Returns null for null or empty limits. Otherwise it returns cards in limit order whose aux
     * code matches any stored code ignoring case; the break adds a card once even if several codes
     * match.
     */
    public ArrayList<Card> getCards(List<Limit> limits) {
        if(limits == null || limits.isEmpty()) return null;

        ArrayList<Card> result = new ArrayList<>(cardInfoCodes.size());
        for (Limit limit : limits) {
            ArrayList<Card> cards = (ArrayList<Card>) limit.getCards();
            for (Card card : cards) {
                for (String cardInfoCode : cardInfoCodes) {
                    if(cardInfoCode.equalsIgnoreCase(card.getAuxInfoCode())){
                        result.add(card);
                        break;
                    }
                }
            }
        }
        return result;
    }
}
