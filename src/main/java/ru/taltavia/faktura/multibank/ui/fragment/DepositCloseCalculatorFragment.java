/*
 * Shows the sums a deposit would pay out if it were closed on a chosen date. onCreateView reads
 * the deposit id from the arguments. It then either restores the last result from saved state or
 * sends a DepositAmountOnCloseRequest built from that id and the date control's value, and every
 * later change of the date sends a new request. The listener stores the parsed result on the
 * fragment and calls setData, which draws one row per amount plus a comment, or an empty message
 * when no result came back. The result is written to saved state, so a recreated fragment can
 * redraw it without asking the server again.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.DepositAmountOnCloseRequest;
import ru.taltavia.faktura.multibank.model.DepositAmountOnClose;
import ru.taltavia.faktura.multibank.model.forms.Callable;
import ru.taltavia.faktura.multibank.model.forms.DateControl;
import ru.taltavia.faktura.multibank.ui.FragmentHelper;
import ru.taltavia.faktura.multibank.ui.view.DepositCloseAmountView;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

/**
 * Класс экрана с данными при закрытии вклада
 */
public class DepositCloseCalculatorFragment extends DataDroidFragment {
    /**
     * Argument key under which newInstance stores the deposit id and onCreateView reads it back.
     */
    private static final String DEPOSIT_ID = "dep_id";
    private ViewState viewState;
    private LinearLayout content;
    private TextView comment;
    private DateControl dateControl;
    private long depositId;
    /**
     * Last result received or restored; null means there is none, and setData then shows the empty
     * message instead of content.
     */
    private DepositAmountOnClose depositAmountOnClose;

    /**
     * The id goes into the arguments bundle rather than a field, so it is still there when the
     * system recreates the fragment.
     */
    public static DepositCloseCalculatorFragment newInstance(long depositId) {
        DepositCloseCalculatorFragment fragment = new DepositCloseCalculatorFragment();
        Bundle args = new Bundle();
        args.putLong(DEPOSIT_ID, depositId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        depositId = getArguments().getLong(DEPOSIT_ID);
        View view = inflater.inflate(R.layout.fragment_deposit_close_calculator, container, false);
        viewState = new ViewState(view, savedInstanceState, true);
        content = (LinearLayout) viewState.getContent().findViewById(R.id.container);
        comment = (TextView) viewState.getContent().findViewById(R.id.comment);
        // dateControl is set up before any setRequest call below, because the request reads its
        // current value as the closing date.
        dateControl = (DateControl) view.findViewById(R.id.date);
        dateControl.initSaveData(getActivity(), FragmentHelper.getTag(this));
        // Each change of the date sends a fresh request for that date, which replaces the shown
        // amounts when it arrives.
        dateControl.setCallable(new Callable() {
            @Override
            public void methodToPass() {
                setRequest();
            }
        });
        // A saved result is shown as it is. The server is asked only on first open, or when the
        // saved result was null.
        if (savedInstanceState != null) {
            depositAmountOnClose = savedInstanceState.getParcelable("saved_bundle_data");
            if (depositAmountOnClose != null) {
                setData();
            } else {
                setRequest();
            }
        } else {
            setRequest();
        }
        return view;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.payment_calculator);
    }

    protected void setData() {
        // Reached with null when the response bundle lacked the result, so the user is told to
        // contact the bank instead.
        if (depositAmountOnClose == null) {
            viewState.setEmptyShow(R.string.for_the_preliminary_calculation_contact_to_bank);
            return;
        }
        // Old rows are dropped first, so a new date replaces the list rather than appending to it.
        content.removeAllViews();
        List<DepositAmountOnClose.Amount> amounts = depositAmountOnClose.getAmounts();
        if (amounts != null) {
            int count = amounts.size();
            for (int i = 0; i < count; i++) {
                DepositCloseAmountView view = new DepositCloseAmountView(getContext());
                // The second argument marks the last row; with three amounts only index 2 gets
                // true.
                view.setAmount(amounts.get(i), i == count - 1);
                content.addView(view);
            }
        }
        comment.setText(depositAmountOnClose.getComment());
        viewState.setContentShow();
    }

    private void setRequest() {
        sendRequest(new DepositAmountOnCloseRequest(depositId, dateControl.getValue()).addListener(new FormRequestListener(this)));
    }

    @Override
    public ViewStateInterface getViewState() {
        return viewState;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreateView reads. A null result is saved as null, which leads
        // to a new request on restore.
        outState.putParcelable("saved_bundle_data", depositAmountOnClose);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_calculator_close_deposit", null);
    }

    protected static class FormRequestListener extends InsteadOfContentRequestListener<DepositCloseCalculatorFragment> {

        FormRequestListener(DepositCloseCalculatorFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle bundle) {
            // Takes the parsed result under this key; if the entry is missing the field becomes
            // null and setData shows the empty message.
            fragment.depositAmountOnClose =
                    bundle.getParcelable("json/depositAmountOnClose");
            fragment.setData();
        }
    }
}
