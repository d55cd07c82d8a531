/*
 * Contract for entries held in PayProductsList, which picks defaults by getProductId, getAccount
 * and the getPayType codes declared below.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcelable;

public interface PayProduct extends Parcelable {

    /**
     * Codes returned by getPayType; PayProductsList compares against OTHER_CARD.
     */
    int ACCOUNT = 0;
    int CARD = 1;
    int OTHER_CARD = 2;
    int ADDITIONAL_FIELD = 3;
    int DEPOSIT_CLOSE_ACCOUNT = 4; // Close deposit account

    String getProductId();

    int getPayType();

    String getPayName();

    String getNumber();

    Currency getCurrency();

    int getPayLogo();

    Double getPaySum(PayProduct card);

    Double getTotalSum();

    Account getAccount();

    boolean equalIds(PayProduct product);

}
