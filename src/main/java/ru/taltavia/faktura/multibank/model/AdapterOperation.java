/*
 * Defines what an operation row must supply to be shown: two text lines, date, icon, amounts with
 * currencies, payment-system identifiers, bonus and cashback values, and flags for allowed
 * actions. It extends Parcelable so rows can be passed in a Parcel.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcelable;

/**
 * Общий интерфейс для отображения операций (одной строки таблицы) на главной странице и в списке операций
 */
public interface AdapterOperation extends Parcelable {
    String getTopString();

    String getBottomString();

    String getDate();

    String getPfmIcon();

    /**
     * Boxed Double lets implementations return null for amounts that are absent.
     */
    Double getAmount();

    Currency getCurrency();

    Double getSubAmount();

    Currency getSubCurrency();

    long getPfmOperationId();
    
    String getSbpId();

    String getSbpOperDateTime();

    Double getBonusAmount();

    boolean isBonusAvailable();

    LoyaltySettings getLoyaltySettings(long loyaltyId);

    public boolean canAddToFavorite();

    Double getCashbackAmount();

    Double getBonusCashbackAmount();

    boolean isBonusCashbackAvailable();

    boolean hce();

    public boolean canSendPrintedForm();

    public boolean canRepeat();

    boolean showSecondSum();
}
