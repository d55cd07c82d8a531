/*
 * Maps a card brand string to two drawable resources, one icon for lists and one for the card
 * detail view.
 */
package ru.taltavia.faktura.multibank.model;

import android.text.TextUtils;

import ru.taltavia.faktura.multibank.R;

public enum CardType {
    VISA(R.drawable.ic_visa, R.drawable.ic_visa_detail),
    MASTERCARD(R.drawable.ic_mastercard, R.drawable.hce_pay_logo_master),
    ZK(R.drawable.ic_zk, R.drawable.ic_zk_detail),
    UNIONPAY(R.drawable.ic_unionpay, R.drawable.ic_unionpay_detail),
    MIR(R.drawable.ic_mir, R.drawable.ic_mir_detail),
    DEFAULT(R.drawable.ic_default_card, R.drawable.ic_default_card_detail);
    private int icon, detailIcon;

    public int getIcon() {
        return icon;
    }

    public int getDetailIcon() {
        return detailIcon;
    }

    CardType(int icon, int detailIcon) {
        this.icon = icon;
        this.detailIcon = detailIcon;
    }

    /**
     * Matching is exact and case-sensitive against the constant name: "VISA" matches, while
     * "Visa", null and empty input all fall back to DEFAULT.
     */
    public static CardType getCardType(String cardType) {
        if (TextUtils.isEmpty(cardType)) {
            return DEFAULT;
        }
        for (CardType type : values()) {
            if (cardType.equals(type.toString())) {
                return type;
            }
        }
        return DEFAULT;
    }
}
