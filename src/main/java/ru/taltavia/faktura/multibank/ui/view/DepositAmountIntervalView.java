/*
 * Inflates the deposit_amount_interval layout and fills it with an amount range and interest
 * rates. If there is a single period marked empty, only one rate row is shown. Otherwise two
 * columns of period and rate rows are built at runtime. The term-based overload formats the
 * min/max range and delegates with the period_of_deposit title.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.DepositProductTerm;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.multibank.util.StringUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;

/**
 * View для интервала суммы и ставок (для открытия вклада)
 */

public class DepositAmountIntervalView extends RelativeLayout {
    public DepositAmountIntervalView(Context context) {
        super(context);
        init(context);
    }

    public DepositAmountIntervalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DepositAmountIntervalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every constructor inflates into this view, so the findViewById lookups in the setters find
     * the children.
     */
    private void init(Context context) {
        inflate(context, R.layout.deposit_amount_interval, this);
    }

    /**
     * Заполняет блок данными
     *
     * @param amountInterval - интервал
     * @param currency       - валюта
     */
    public void setAmountInterval(DepositProductTerm.AmountInterval amountInterval, Currency currency) {
        String amount = StringUtils.generateFromTo(getContext(), amountInterval.getMinAmount(), amountInterval.getMaxAmount());
        setAmountInterval(amount, currency, amountInterval.getPeriods(), R.string.period_of_deposit);
    }

    /**
     * An empty amount hides both the sum and its title. This method only ever hides those views
     * and never shows them again.
     */
    public void setAmountInterval(String amount, Currency currency, List<DepositProductTerm.Period> periods, int title) {
        Context context = getContext();
        SumTextView sumTextView = (SumTextView) findViewById(R.id.sum);
        if (TextUtils.isEmpty(amount)) {
            findViewById(R.id.sum_title).setVisibility(GONE);
            sumTextView.setVisibility(GONE);
        } else {
            sumTextView.setTextWithSum(amount, currency);
        }
        // If periods is null or empty, the rate area is left untouched.
        if (periods != null && !periods.isEmpty()) {
            if (periods.size() == 1 && periods.get(0).isEmptyPeriod()) {
                findViewById(R.id.rate_title_one).setVisibility(VISIBLE);
                TextView rateValue = (TextView) findViewById(R.id.rate_value_one);
                rateValue.setText(NumberUtils.formatPercent(periods.get(0).getRate()));
            } else {
                LinearLayout periodColumn = (LinearLayout) findViewById(R.id.period_column);
                TextView periodTitle = (TextView) findViewById(R.id.period_title);
                periodTitle.setText(title);
                LinearLayout rateColumn = (LinearLayout) findViewById(R.id.rate_column);
                periodColumn.setVisibility(VISIBLE);
                // Old rows are removed before new ones are added, so repeated calls do not stack
                // duplicate rows.
                periodColumn.removeAllViews();
                rateColumn.setVisibility(VISIBLE);
                rateColumn.removeAllViews();
                // Each period adds exactly one row to each column with the same style, so row i of
                // the period column lines up with row i of the rate column.
                for (DepositProductTerm.Period period : periods) {
                    TextView periodText = new TextView(context);
                    UiUtils.setStyleCompat(periodText, R.style.PrimaryTextCell);
                    periodText.setText(period.getPeriod(context));
                    periodColumn.addView(periodText);
                    TextView rateText = new TextView(context);
                    UiUtils.setStyleCompat(rateText, R.style.PrimaryTextCell);
                    rateText.setText(NumberUtils.formatPercent(period.getRate()));
                    rateColumn.addView(rateText);
                }
            }
        }
    }
}
