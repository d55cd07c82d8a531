/*
 * Holds the info block of the QR-code cash withdrawal form, built from the response's "infoBlock"
 * object by parse and carried between components as a Parcelable with that single field.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Форма выдачи наличных по QR коду
 */

@SuppressWarnings("unused")
public class CashWithdrawalByQrCodeForm implements Parcelable {
    private InfoBlock infoBlock;

    /**
     * Never returns null: null JSON yields a form whose infoBlock stays null; otherwise the field
     * is whatever InfoBlock.parse returns for the nested object, which itself is null when the key
     * is missing.
     */
    public static CashWithdrawalByQrCodeForm parse(JSONObject data) {
        CashWithdrawalByQrCodeForm result = new CashWithdrawalByQrCodeForm();
        if (data == null) {
            return result;
        }
        result.infoBlock = InfoBlock.parse(data.optJSONObject("infoBlock"));
        return result;
    }

    private CashWithdrawalByQrCodeForm() {
    }

    public InfoBlock getInfoBlock() {
        return infoBlock;
    }

    // region Parcelable
    protected CashWithdrawalByQrCodeForm(Parcel in) {
        // Uses InfoBlock's class loader to rebuild the nested Parcelable written by
        // writeParcelable below.
        infoBlock = in.readParcelable(InfoBlock.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(infoBlock, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CashWithdrawalByQrCodeForm> CREATOR = new Creator<CashWithdrawalByQrCodeForm>() {
        @Override
        public CashWithdrawalByQrCodeForm createFromParcel(Parcel in) {
            return new CashWithdrawalByQrCodeForm(in);
        }

        @Override
        public CashWithdrawalByQrCodeForm[] newArray(int size) {
            return new CashWithdrawalByQrCodeForm[size];
        }
    };
    // endregion
}
