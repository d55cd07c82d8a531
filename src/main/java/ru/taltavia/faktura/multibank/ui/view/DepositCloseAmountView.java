/*
 * Shows the closing breakdown of a deposit from an Amount item: currency, deposit amount,
 * interest, withheld tax and total. Every sum is formatted in the item's currency. Any null value
 * hides both its value view and its title.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.DepositAmountOnClose;

public class DepositCloseAmountView extends RelativeLayout {
    public DepositCloseAmountView(Context context) {
        super(context);
        init(context);

    }

    public DepositCloseAmountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DepositCloseAmountView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The layout is inflated into this view by every constructor, so setAmount can look up its
     * children.
     */
    private void init(Context context) {
        inflate(context, R.layout.deposit_close_amount, this);
    }

    /**
     * The divider is hidden only when the total is null and hideLastDividerIfNeed is true. When a
     * total is present, the flag has no effect.
     */
    public void setAmount(DepositAmountOnClose.Amount amountItem, boolean hideLastDividerIfNeed) {
        Currency currency = amountItem.getCurrency();
        SumTextView currencyText = (SumTextView) findViewById(R.id.currency);
        currencyText.setCode(currency);
        SumTextView textAmount = (SumTextView) findViewById(R.id.amount_deposit);
        // Each of the four fields follows the same pattern, and views are only hidden here, never
        // shown again, on a later call.
        if (amountItem.getAmount() == null) {
            textAmount.setVisibility(View.GONE);
            findViewById(R.id.amount_deposit_title).setVisibility(View.GONE);
        } else {
            textAmount.setSum(amountItem.getAmount(), currency);
        }
        SumTextView textInterest = (SumTextView) findViewById(R.id.amount_interest);
        if (amountItem.getInterest() == null) {
            textInterest.setVisibility(View.GONE);
            findViewById(R.id.amount_interest_title).setVisibility(View.GONE);
        } else {
            textInterest.setSum(amountItem.getInterest(), currency);
        }
        SumTextView textTax = (SumTextView) findViewById(R.id.amount_tax);
        if (amountItem.getWithholdingTax() == null) {
            textTax.setVisibility(View.GONE);
            findViewById(R.id.amount_tax_title).setVisibility(View.GONE);
        } else {
            textTax.setSum(amountItem.getWithholdingTax(), currency);
        }
        SumTextView textTotal = (SumTextView) findViewById(R.id.total);
        if (amountItem.getTotal() == null) {
            textTotal.setVisibility(View.GONE);
            findViewById(R.id.total_title).setVisibility(View.GONE);
            if (hideLastDividerIfNeed) {
                findViewById(R.id.divider).setVisibility(View.GONE);
            }
        } else {
            textTotal.setSum(amountItem.getTotal(), currency);
        }
    }
}
