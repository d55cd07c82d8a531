/*
 * An amount input field with a currency choice, built on TextboxControl. findViews creates one
 * currency list and hands it to the spinner's adapter, so later calls change that list in place.
 * With one currency, a postfix label shows it and the spinner is hidden. With several, the spinner
 * is shown. Each currency change goes through onChangeItem, which sets the rounding and notifies
 * the callable unless the updating counter suppresses it. The currency list and the selected code
 * are saved with the view state, and on restore they are reapplied without notifying the listener.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.ui.adapter.ComboboxCurrenciesAdapter;

/**
 * Элемент для отображения поля ввода суммы с выбором валюты.
 */
public class DpAmountControl extends TextboxControl {

    /**
     * This is the same list instance the spinner adapter wraps, so it is changed with clear and
     * addAll and never reassigned.
     */
    private ArrayList<Currency> currencies;
    private Spinner spinner;

    private boolean isCurrencyTransfer;
    /**
     * Пока значение не меньше 1, смена валюты не передаётся слушателю; каждое событие смены уменьшает его на 1.
     */
    private int updating;

    public DpAmountControl(Context context) {
        super(context);
    }

    public DpAmountControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayout() {
        return R.layout.form_transfer_control;
    }

    @Override
    protected void findViews() {
        super.findViews();
        currencies = new ArrayList<>();
        spinner = (Spinner) findViewById(R.id.transfer_spinner);
        // findViews must run before setCurrencies or getSelectedCurrency, because both use this
        // list and the spinner.
        spinner.setAdapter(new ComboboxCurrenciesAdapter(getContext(), currencies));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onChangeItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // NOP
            }
        });
    }

    /**
     * Устанавливает разрешенные валюты и выбирает валюту с указанным кодом.
     *
     * @param currencies  набор разрешенных валют.
     * @param currentCurrency  код текущей валюты.
     * @param resetDefaultValue  не уведомлять слушателя о смене валюты при установке.
     */
    public void setCurrenciesWithDefault(List<Currency> currencies, String currentCurrency, boolean resetDefaultValue) {
        // A value of 1 swallows the direct onChangeItem call that setCurrencies makes when there
        // is only one currency.
        if (resetDefaultValue) {
            updating = 1;
        }
        setCurrencies(currencies);
        if (!TextUtils.isEmpty(currentCurrency)) {
            for (int i = 0; i < this.currencies.size(); i++) {
                if (currentCurrency.equals(this.currencies.get(i).getCode())) {
                    if (resetDefaultValue) {
                        // A pending event is only expected when the spinner is visible and the
                        // position actually changes, because setSelection to the current position
                        // fires no onItemSelected. For example, with 3 currencies, selection 0 and
                        // target 2, the counter is 1 and the later event is skipped. With a single
                        // currency the counter is 0, because the direct call has already used up
                        // the 1.
                        updating = this.currencies.size() > 1 && spinner.getSelectedItemPosition() != i ? 1 : 0;
                    }
                    spinner.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Устанавливает разрешенные значения валют.
     *
     * @param currencies набор валют. Если пусто, то контрол установит рубли.
     */
    public void setCurrencies(List<Currency> currencies) {
        if (currencies == null) {
            // A null argument falls back to a fresh list, so rubles still get added on the next
            // step.
            currencies = new ArrayList<>(1);
        }
        if (currencies.isEmpty()) {
            currencies.add(Currency.RUB);
        }
        this.currencies.clear();
        this.currencies.addAll(currencies);

        if (this.currencies.isEmpty()) {
            spinner.setVisibility(GONE);
            postfix.setVisibility(GONE);
        } else if (this.currencies.size() == 1) {
            // The spinner stays hidden here and fires no selection event, so onChangeItem is
            // called directly.
            postfix.setCode(this.currencies.get(0));
            spinner.setVisibility(GONE);
            postfix.setVisibility(VISIBLE);
            onChangeItem();
        } else {
            ((BaseAdapter) spinner.getAdapter()).notifyDataSetChanged();
            spinner.setVisibility(VISIBLE);
            postfix.setVisibility(GONE);
        }
    }

    /**
     * Указывает, что это контрол перевода в валюте.
     */
    public void setCurrencyTransfer(boolean currencyTransfer) {
        this.isCurrencyTransfer = currencyTransfer;
    }

    /**
     * Для валютного перевода сумма округляется до двух знаков, иначе до целых.
     */
    private void onChangeItem() {
        // Rounding is set on every change, even when the listener is not notified.
        setRoundDecimals(isCurrencyTransfer ? 2 : 0);
        if (callable != null && updating < 1) {
            callable.methodToPass();
        }
        // After each suppressed event the value drops back toward 0. Values below 1, including
        // negative ones, let later events reach the listener.
        updating--;
    }

    /**
     * @return код выбранной валюты или null.
     */
    public String getSelectedCurrencyCode() {
        Currency currency = getSelectedCurrency();
        return currency == null ? null : currency.getCode();
    }

    /**
     * @return выбранная валюта или null.
     */
    public Currency getSelectedCurrency() {
        // With one currency the spinner is hidden, so the list entry is returned. Otherwise the
        // spinner's selected item is returned, which may be null.
        if (currencies != null && currencies.size() == 1) {
            return currencies.get(0);
        }
        return (Currency) spinner.getSelectedItem();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = getViewSuperState();
        AmountState savedState = new AmountState(superState);
        savedState.value = getValue();
        // The list is copied so the saved state does not change along with the live adapter list.
        savedState.currencies = new ArrayList<>(currencies);
        savedState.currencyCode = getSelectedCurrencyCode();
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof AmountState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        AmountState savedState = (AmountState) state;
        // The restored amount goes into defValue, and currencies are reapplied with notification
        // suppressed. Only after that is the base state restored.
        defValue = savedState.value;

        setCurrenciesWithDefault(savedState.currencies, savedState.currencyCode, true);
        super.onRestoreInstanceState(savedState.getSuperState());
    }

    protected static class AmountState extends ValidateControl.SavedState {
        public static final Creator<AmountState> CREATOR = new Creator<AmountState>() {
            @Override
            public AmountState createFromParcel(Parcel in) {
                return new AmountState(in);
            }

            @Override
            public AmountState[] newArray(int size) {
                return new AmountState[size];
            }
        };
        private List<Currency> currencies;
        private String currencyCode;

        AmountState(Parcelable superState) {
            super(superState);
        }

        private AmountState(Parcel in) {
            // Fields are read in the same order writeToParcel writes them: the base state first,
            // then the currency list, then the code.
            super(in);
            currencies = in.createTypedArrayList(Currency.CREATOR);
            currencyCode = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeTypedList(currencies);
            out.writeString(currencyCode);
        }
    }
}
