package ru.taltavia.faktura.multibank.model.forms;

import android.text.TextUtils;

public enum AccountComboboxType {
    /**
     * Все счета
     */
    ACCOUNTS("accounts", -1, -1, true),
    /**
     * счета и карты для ФСГ
     */
    P_FSG("pfr", 0, 7, true),
    /**
     * все счета и карты
     */
    P_LOAN("p", 1, 6, true),
    /**
     * все счета и карты
     */
    P_A_OWN("pr", 1, 0, true),
    /**
     * все счета и карты
     */
    OWN_ACC_WRITE_OFF("p", 1, 0, true),
    /**
     * все счета и карты
     */
    OWN_ACC_WRITE_OFF_DEPOSIT_REPLENISH("p", 1,
            5, true),
    /**
     * текущие и накопительные счета
     */
    OWN_ACC_WRITE_OFF_DEPOSIT_EXCHANGE("e", 1, 0, true),
    /**
     * все счета и карты
     */
    OWN_ACC_WRITE_ON("", 2, -1, false),
    /**
     * все счета и карты
     */
    P_B_OWN("prc", 3, 1, true),
    /**
     * все счета и карты
     */
    P_B_OTH("prb", 3, 3, true),
    /**
     * все счета и карты
     */
    P_B_ORG("prt", 3, 3, true),

    TR_DP("pfr", 8, 7, true),
    /**
     * все счета и карты для обмена валюты
     */
    CUR_TR("p", 9, -1, true),
    /**
     * все счета и карты для комиссии на обмена валюты
     */
    CUR_COMM_TR("p", 10, -1, true),
    /**
     * все счета и карты для с2с в свой банк
     */
    C2C_INNER_WRITE_OFF("p", 4, 2, true),
    C2C_INNER_WRITE_ON(null, -1, 100, false),
    C2C_INNER_WRITE_ON_NOT_SAVED_CARDS(null, -1, 101, false),
    /**
     * все счета и карты для с2с в другие банки
     */
    C2C_OTHER_WRITE_OFF("p", 5, 4, true),

    C2C_OTHER_WRITE_OFF_ONLY_CARD("pn", 5, 4, true),
    C2C_OTHER_WRITE_ON(null, -1, 100, false),
    C2C_OTHER_WRITE_ON_ONLY_CARD("n", 7, 100, false),
    C2C_OTHER_WRITE_ON_NOT_SAVED_CARDS(null, -1, 101, false),
    /**
     * все счета и карты для перевода по номеру телефона
     */
    TRANSFER_BY_PHONE("prc", 6, 1, true),
    /**
     * все счета и карты для перевода с помощью СБП
     */
    FPS("prb", 11, 3, true),
    /**
     * все счета и карты для перевода организации с помощью СБП
     */
    FPS_ORGANIZATION("prt", 13, 3, true),
    /**
     * все счета и карты для перевода бонусного счета на карту
     */
    CARD_BONUS_TRANSFER_OFF("p", 12, 0, true),
    /**
     * все счета и карты для перевода бонусного счета в другой банк
     */
    CARD_BONUS_TRANSFER_ON("", 12, -1, false);


    private String filter;
    private int accountSettings;
    private int b2pCardSettings;
    private boolean writeOff;

    AccountComboboxType(String filter, int accountSettings, int b2pCardSettings, boolean writeOff) {
        this.filter = filter;
        this.accountSettings = accountSettings;
        this.b2pCardSettings = b2pCardSettings;
        this.writeOff = writeOff;
    }

    public String getFilter() {
        return filter;
    }

    public int getAccountSettings() {
        return accountSettings;
    }

    public int getB2pCardSettings() {
        return b2pCardSettings;
    }

    public boolean isWriteOff() {
        return writeOff;
    }

    public static AccountComboboxType getType(String type) {
        if (TextUtils.isEmpty(type)) {
            return null;
        }
        for (AccountComboboxType value : values()) {
            if (type.equalsIgnoreCase(value.toString())) {
                return value;
            }
        }
        return null;
    }
}
