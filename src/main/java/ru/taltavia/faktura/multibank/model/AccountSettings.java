/*
 * Groups fourteen AccountSetting objects, one per operation type, in an array indexed by the int
 * constants 0 to 13. addSettings reads the JSON sub-object of the same name for each constant and
 * converts it against the supplied limits. getSetting then looks a setting up by that index. The
 * nested Mode enum turns mode strings into values for AccountSetting. The Parcel round trip writes
 * and reads the whole typed array.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONObject;

public class AccountSettings implements Parcelable {
    /**
     * These values are indices into settings. They must stay distinct and below the array length,
     * and a new type needs a larger array and its own line in addSettings.
     */
    public static final int cardsForServiceDt = 0;
    public static final int cardsForOwnDt = 1;
    public static final int cardsForOwnKt = 2;
    public static final int cardsForOtherDt = 3;
    public static final int cardToCardForOwnBank = 4;
    public static final int cardToCardForOtherBank = 5;
    public static final int cardsForPhoneTransfer = 6;
    public static final int cardToCardKt = 7;
    public static final int cardsForDpDt = 8;
    public static final int cardsForCurTransfer = 9;
    public static final int cardsForCommCurTransfer = 10;
    public static final int cardsForFpsDt = 11;
    public static final int cardsForBonusTransfer = 12;
    public static final int cardsForQrFpsDt = 13;

    /**
     * Slots stay null until addSettings fills them, so getSetting on an unfilled instance returns
     * null.
     */
    private AccountSetting[] settings = new AccountSetting[14];

    public enum Mode {
        DISABLED, WITHOUT_CARDS, WITH_CARDS;

        /**
         * Matching is exact and case-sensitive against the constant name. Example: "WITH_CARDS"
         * gives WITH_CARDS, while null, "" or "with_cards" give DISABLED.
         */
        public static Mode getMode(String modeStr) {
            if (TextUtils.isEmpty(modeStr))
                return DISABLED;

            for (Mode mode : Mode.values()) {
                if (modeStr.equals(mode.toString()))
                    return mode;
            }
            return DISABLED;
        }
    }

    protected AccountSettings() {
    }

    private AccountSettings(Parcel in) {
        // readTypedArray fills the existing 14-slot array in place, so the parcel must hold an
        // array of the same length as writeToParcel wrote.
        in.readTypedArray(settings, AccountSetting.CREATOR);
    }

    /**
     * obj must be non-null. A missing key yields null, which convertToSetting turns into a
     * DISABLED setting with no codes, so afterwards every slot is non-null.
     */
    protected static void addSettings(JSONObject obj, AccountSettings settings, List<Limit> limits) {
        settings.setSetting(AccountSetting.convertToSetting(obj.optJSONObject("cardsForServiceDt"), limits), cardsForServiceDt);
        settings.setSetting(AccountSetting.convertToSetting(obj.optJSONObject("cardsForOwnDt"), limits), cardsForOwnDt);
        settings.setSetting(AccountSetting.convertToSetting(obj.optJSONObject("cardsForOwnKt"), limits), cardsForOwnKt);
        settings.setSetting(AccountSetting.convertToSetting(obj.optJSONObject("cardsForOtherDt"), limits), cardsForOtherDt);
        settings.setSetting(AccountSetting.convertToSetting(obj.optJSONObject("cardToCardForOwnBank"), limits), cardToCardForOwnBank);
        settings.setSetting(AccountSetting.convertToSetting(obj.optJSONObject("cardToCardForOtherBank"), limits), cardToCardForOtherBank);
        settings.setSetting(AccountSetting.convertToSetting(obj.optJSONObject("cardsForPhoneTransfer"), limits), cardsForPhoneTransfer);
        settings.setSetting(AccountSetting.convertToSetting(obj.optJSONObject("cardToCardKt"), limits), cardToCardKt);
        settings.setSetting(AccountSetting.convertToSetting(obj.optJSONObject("cardsForDpDt"), limits), cardsForDpDt);
        settings.setSetting(AccountSetting.convertToSetting(obj.optJSONObject("cardsForCurTransfer"), limits), cardsForCurTransfer);
        settings.setSetting(AccountSetting.convertToSetting(obj.optJSONObject("cardsForCommCurTransfer"), limits), cardsForCommCurTransfer);
        settings.setSetting(AccountSetting.convertToSetting(obj.optJSONObject("cardsForFpsDt"), limits), cardsForFpsDt);
        settings.setSetting(AccountSetting.convertToSetting(obj.optJSONObject("cardsForBonusTransfer"), limits), cardsForBonusTransfer);
        settings.setSetting(AccountSetting.convertToSetting(obj.optJSONObject("cardsForQrFpsDt"), limits), cardsForQrFpsDt);
    }


    /**
     * An index outside 0 to 13 throws ArrayIndexOutOfBoundsException.
     */
    public AccountSetting getSetting(int typeDt) {
        return settings[typeDt];
    }

    private void setSetting(AccountSetting accountSetting, int typeDt) {
        settings[typeDt] = accountSetting;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedArray(settings, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AccountSettings> CREATOR = new Creator<AccountSettings>() {
        @Override
        public AccountSettings createFromParcel(Parcel in) {
            return new AccountSettings(in);
        }

        @Override
        public AccountSettings[] newArray(int size) {
            return new AccountSettings[size];
        }
    };
}
