package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcelable;

/**
 * Продукт пользователя (счёт, карта, вклад, кредит, карта другого банка) в списке финансов
 */
public interface Product extends Parcelable {

    long getId();

    String getProductId();

    String getProductName();

    /**
     * 0 - счёт, 1 - карта, 3 - кредит, 4 - вклад, 5 - карта другого банка
     */
    int getProductType();

    boolean isClose();

    String getCloseDate();

    Double getListSum(int position);

    Currency getCurrency(int position);

    Double getNextListSum(int position);

    String getNextDate(Context context, Double nextListSum);

    boolean isShowAtFinancesPage();

    boolean isShowInHiddenProducts();

    boolean isHidden();

    void setHidden(boolean hidden);

    boolean canChangeVisibility();

    boolean canDelete();

    boolean canRename();

    void setName(String name);

    int getIcon();
}
