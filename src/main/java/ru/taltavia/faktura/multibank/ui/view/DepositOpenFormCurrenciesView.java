/*
 * Holds the amount-entry rows of a product-opening form in a vertical container and validates them
 * together. addTerm inserts rows before the last inflated child. Each row check receives the host
 * passed to setHost, which must be set before validate, update or validateIfHasError run.
 * Validation checks sums first and then accounts. The host decides whether every row or just one
 * row needs a valid sum. update refreshes each row and revalidates only when an error is already
 * shown.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.forms.Validate;

/**
 * Контейнер для валют/сумм в окне открытия продукта
 */

public class DepositOpenFormCurrenciesView extends LinearLayout implements Validate {
    /**
     * Supplies form-wide rules to the row checks and is read on every validation pass.
     */
    private ValidateDepositCurrencies host;

    public DepositOpenFormCurrenciesView(Context context) {
        super(context);
        init(context);
    }

    public DepositOpenFormCurrenciesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DepositOpenFormCurrenciesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.deposit_product_open_terms_container, this);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.fr_light_accent_bg));
    }

    public void setHost(ValidateDepositCurrencies host) {
        this.host = host;
    }

    /**
     * Добавляет в контейнер базовый компонент для ввода суммы и выбора счета списания
     *
     * @return вставленный компонент
     */
    public DepositOpenFormCurrencyView addTerm() {
        // Inserting at getChildCount() - 1 puts each new row just before the current last child,
        // so that child stays at the bottom; with one child present the row goes to index 0.
        DepositOpenFormCurrencyView holder = new DepositOpenFormCurrencyView(getContext());
        //noinspection ConstantConditions
        addView(holder, getChildCount() - 1);
        return holder;
    }

    @Override
    public boolean validate() {
        boolean atLeastOne = host.isOnlyOneSumForOpenMulti();
        // In one-sum mode the flag starts false and becomes true once any row's sum passes;
        // otherwise it starts true and any failing row clears it. With no rows, one-sum mode fails
        // and the other mode passes.
        boolean isValid = !atLeastOne;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof DepositOpenFormCurrencyView) {
                DepositOpenFormCurrencyView term = (DepositOpenFormCurrencyView) child;
                String errorSum = term.validateSum(host);
                term.showValidateError(errorSum);
                if (atLeastOne ? (isValid || errorSum == null) : // если хотим хотя бы одну -
                        // одной достаточно без ошибки для всех валюты, иначе все без ошибки
                        (isValid && errorSum == null)) {
                    isValid = true;
                } else {
                    isValid = false;
                }
            }
        }
        // Once one row has a valid sum, the sum errors just shown on the other rows are cleared,
        // because those rows are not required.
        if (atLeastOne && isValid) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof DepositOpenFormCurrencyView) {
                    DepositOpenFormCurrencyView term = (DepositOpenFormCurrencyView) child;
                    term.showValidateError(null);
                }
            }
        }
        // Accounts are checked only after the sums pass, so a sum error shown above is never
        // replaced by an account message in the same call.
        if (!isValid) {
            return false;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof DepositOpenFormCurrencyView) {
                DepositOpenFormCurrencyView term = (DepositOpenFormCurrencyView) child;
                // In one-sum mode, rows whose sum fails are skipped, so only rows with a valid sum
                // must also have valid accounts.
                if (atLeastOne && term.validateSum(host) != null) {
                    continue;
                }
                String errorAccount = term.validateAccounts(host);
                term.showValidateError(errorAccount);
                if (isValid && errorAccount == null) {
                    isValid = true;
                } else {
                    isValid = false;
                }
            }
        }
        return isValid;
    }

    /**
     * Обновленяем данные продукта
     */
    public void update() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof DepositOpenFormCurrencyView) {
                DepositOpenFormCurrencyView term = (DepositOpenFormCurrencyView) child;
                term.update();
            }
        }
        // Revalidating only when an error is already shown keeps untouched rows free of messages
        // while rechecking rows that already display one.
        validateIfHasError();
    }

    /**
     * Производит валидацию, только если
     * на одном из терминов возникла ошибка
     */
    public void validateIfHasError() {
        if (hasError()) {
            validate();
        }
    }

    /**
     * Проверяет, показана ли ошибка
     * на каком-либо из терминов продукта
     *
     * @return имеет ли ошибку какой-либо из терминов
     */
    public boolean hasError() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof DepositOpenFormCurrencyView) {
                DepositOpenFormCurrencyView term = (DepositOpenFormCurrencyView) child;
                if (term.isShowError()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Nullable
    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean validateSoft() {
        // Soft validation here runs the same full check, so it also shows errors on the rows.
        return validate();
    }

    /**
     * Form-level rules provided by the host; isOnlyOneSumForOpenMulti switches validate between
     * requiring a valid sum on any row and requiring one on every row.
     */
    public interface ValidateDepositCurrencies {
        boolean isCapitalizationOnOtherAccount();

        boolean isOnlyOneSumForOpenMulti();
    }
}
