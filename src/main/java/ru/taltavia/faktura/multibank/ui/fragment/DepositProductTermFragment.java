/*
 * Shows a deposit product's conditions in one currency: its description, a table of amount
 * intervals, a bulleted list of additional terms, a link to the detailed terms and a button that
 * opens the deposit application form. newInstance chooses between this single-currency screen and
 * the multi-currency pager. Both paths put the product and a term index into the arguments under
 * DEPOSIT_PRODUCT and CURRENCY_POSITION. onCreateView reads those arguments, takes the term at
 * that index and fills each section. A section with no data is hidden together with its heading.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.DepositProduct;
import ru.taltavia.faktura.multibank.model.DepositProductTerm;
import ru.taltavia.faktura.multibank.ui.view.DepositAmountIntervalView;
import ru.taltavia.faktura.multibank.util.ActionUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.multibank.util.analytics.AnalyticsScreen;

/**
 * Отображает информацию о продукте - условие в одной валюте
 */
public class DepositProductTermFragment extends BaseFragment implements AnalyticsScreen {
    /**
     * Argument keys shared with DepositProductMultiTerm, which writes them under the same names.
     */
    protected static final String DEPOSIT_PRODUCT = "deposit_product";
    protected static final String CURRENCY_POSITION = "position_in_product";
    /**
     * Set in onCreate and used by setTitle; onCreateView reads its own local copy from the
     * arguments.
     */
    protected DepositProduct deposit;

    /**
     * When isCanShowOnlyOneCurrency is true it returns a single page for the given term; otherwise
     * it returns the pager, which opens on that term index.
     */
    public static Fragment newInstance(DepositProduct deposit, int currect_term) {
        if (deposit.isCanShowOnlyOneCurrency())
            return singleCurrency(deposit, currect_term);
        else
            return DepositProductMultiTerm.newInstance(deposit, currect_term);
    }

    /**
     * Also called by the pager adapter, with the page position as the term index.
     */
    protected static DepositProductTermFragment singleCurrency(DepositProduct deposit, int currect_term) {
        DepositProductTermFragment f = new DepositProductTermFragment();
        Bundle b = new Bundle();
        b.putParcelable(DEPOSIT_PRODUCT, deposit);
        b.putInt(CURRENCY_POSITION, currect_term);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deposit = getArguments().getParcelable(DEPOSIT_PRODUCT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        final DepositProduct deposit = args.getParcelable(DEPOSIT_PRODUCT);
        // Without a product in the arguments the fragment shows no view.
        if (deposit == null) return null;
        final int currect_term = args.getInt(CURRENCY_POSITION);
        // The index must lie within getTerms(); List.get throws IndexOutOfBoundsException
        // otherwise.
        final DepositProductTerm term = deposit.getTerms().get(currect_term);
        View v = inflater.inflate(R.layout.fragment_deposit_product
                , container, false);
        TextView descView = v.findViewById(R.id.desc);
        // TextUtils.isEmpty treats null as empty, so a missing description hides both the text and
        // its heading.
        if (TextUtils.isEmpty(deposit.getDescription())) {
            descView.setVisibility(View.GONE);
            v.findViewById(R.id.desc_title).setVisibility(View.GONE);
        } else {
            descView.setText(deposit.getDescription());
        }

        LinearLayout termLayout = v.findViewById(R.id.term_table);
        // A null or empty interval list hides the table and its heading. Otherwise one row view is
        // added per interval, in list order, formatted with the term's currency.
        if (term.getAmountIntervals() == null || term.getAmountIntervals().isEmpty()) {
            termLayout.setVisibility(View.GONE);
            v.findViewById(R.id.terms_title).setVisibility(View.GONE);
        } else {
            for (DepositProductTerm.AmountInterval interval : term.getAmountIntervals()) {
                DepositAmountIntervalView view = new DepositAmountIntervalView(getContext());
                view.setAmountInterval(interval, term.getCurrency());
                termLayout.addView(view);
            }
        }

        LinearLayout additionalLayout = v.findViewById(R.id.additional_terms);
        if (term.getAdditionals() == null  || term.getAdditionals().isEmpty()) {
            additionalLayout.setVisibility(View.GONE);
            v.findViewById(R.id.additional_terms_title).setVisibility(View.GONE);
        } else {
            for (String text : term.getAdditionals()) {
                // The row is inflated against the parent so it gets layout params, but it is not
                // attached; addView below attaches it.
                View view = inflater.inflate(R.layout.dot_text
                        , additionalLayout, false);
                TextView textView = view.findViewById(R.id.text);
                textView.setText(text);
                additionalLayout.addView(view);
            }
        }

        TextView linkToDetail = v.findViewById(R.id.detail_terms);
        // With no URL the link and its heading are hidden; otherwise the link shows the product
        // name and tapping it opens the URL through ActionUtils.
        if (TextUtils.isEmpty(deposit.getUrl())) {
            linkToDetail.setVisibility(View.GONE);
            v.findViewById(R.id.detail_terms_title).setVisibility(View.GONE);
        } else {
            linkToDetail.setText(getString(R.string.deposit_name, deposit.getName()));
            linkToDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionUtils.actionView(getActivity(), deposit.getUrl());
                }
            });
        }

        v.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the whole deposit can be chosen, a null currency code is passed so the form
                // is not tied to this term's currency; otherwise this term's currency code is
                // passed.
                innerClick(DepositOpenFormFragment.newInstance(deposit.getId()
                        , deposit.isCanChooseWholeDeposit()
                        ? null
                        : term.getCurrencyCode()
                  , true));
            }
        });

        return v;
    }

    @Override
    public void setTitle() {
        // Relies on the deposit field set in onCreate.
        setTitle(deposit.getName());
    }

    @Override
    public void onScreenView() {
        // Reports the same screen event as the multi-currency pager, so both layouts count as one
        // screen.
        Analytics.onScreenView("screen_open_deposit_details", null);
    }

}
