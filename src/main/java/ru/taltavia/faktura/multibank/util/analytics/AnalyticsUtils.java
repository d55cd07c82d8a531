/*
 * Maps screen descriptors (icon types, service codes, product type modes and registration type
 * indices) to analytics screen names from Analytics. Each method is a static lookup with no shared
 * state and returns null when no name applies. Two of the methods fill the format templates
 * SCREEN_TEMPLATE and SCREEN_SERVICE; the other two pick fixed constants.
 */
package ru.taltavia.faktura.multibank.util.analytics;

import android.text.TextUtils;

import ru.taltavia.faktura.multibank.model.ProductsInfo;

import static ru.taltavia.faktura.multibank.util.analytics.Analytics.SCREEN_FINANCES;
import static ru.taltavia.faktura.multibank.util.analytics.Analytics.SCREEN_FINANCES_ACCOUNTS;
import static ru.taltavia.faktura.multibank.util.analytics.Analytics.SCREEN_FINANCES_DEPOSITS;
import static ru.taltavia.faktura.multibank.util.analytics.Analytics.SCREEN_FINANCES_HIDDEN_ACCOUNTS;
import static ru.taltavia.faktura.multibank.util.analytics.Analytics.SCREEN_FINANCES_HIDDEN_DEPOSITS;
import static ru.taltavia.faktura.multibank.util.analytics.Analytics.SCREEN_FINANCES_HIDDEN_LOANS;
import static ru.taltavia.faktura.multibank.util.analytics.Analytics.SCREEN_FINANCES_LOANS;
import static ru.taltavia.faktura.multibank.util.analytics.Analytics.SCREEN_REG_ACCOUNT;
import static ru.taltavia.faktura.multibank.util.analytics.Analytics.SCREEN_REG_CARD;
import static ru.taltavia.faktura.multibank.util.analytics.Analytics.SCREEN_REG_PASSPORT;
import static ru.taltavia.faktura.multibank.util.analytics.Analytics.SCREEN_SERVICE;
import static ru.taltavia.faktura.multibank.util.analytics.Analytics.SCREEN_TEMPLATE;

@SuppressWarnings({"WeakerAccess", "deprecation"})
public class AnalyticsUtils {

    // TextUtils.isEmpty rejects both null and "". Otherwise the icon type is placed into
    // SCREEN_TEMPLATE: "card" gives "screen_card".
    public static String getNameByIconType(String iconType) {
        if (TextUtils.isEmpty(iconType)) {
            return null;
        }
        return String.format(SCREEN_TEMPLATE, iconType);
    }

    // Only null is rejected, so an empty service gives "screen_service_" and "gas" gives
    // "screen_service_gas".
    public static String getNameByService(String service) {
        if (service == null) {
            return null;
        }
        return String.format(SCREEN_SERVICE, service);
    }

    // pager selects the hidden variant for accounts, loans and deposits; ALL ignores pager. For
    // example, LOANS with pager true gives "screen_finance_hidden_loans". Any enum value not
    // listed falls through to the final null.
    public static String getNameByTypeMode(ProductsInfo.TypeMode typeMode, boolean pager) {
        if (typeMode == null) {
            return null;
        }
        switch (typeMode) {
            case ACCOUNTS:
                return pager ? SCREEN_FINANCES_HIDDEN_ACCOUNTS : SCREEN_FINANCES_ACCOUNTS;
            case LOANS:
                return pager ? SCREEN_FINANCES_HIDDEN_LOANS : SCREEN_FINANCES_LOANS;
            case DEPOSITS:
                return pager ? SCREEN_FINANCES_HIDDEN_DEPOSITS : SCREEN_FINANCES_DEPOSITS;
            case ALL:
                return SCREEN_FINANCES;
        }
        return null;
    }

    // Index 0 maps to card, 1 to passport and 2 to account registration. Any other number, such as
    // 3 or -1, returns null.
    public static String getNameByRegType(int type) {
        switch (type) {
            case 0:
                return SCREEN_REG_CARD;
            case 1:
                return SCREEN_REG_PASSPORT;
            case 2:
                return SCREEN_REG_ACCOUNT;
        }
        return null;
    }
}
