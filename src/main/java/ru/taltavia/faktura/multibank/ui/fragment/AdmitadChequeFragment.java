/*
 * Shows one cashback cheque read from its arguments, with its status, date and three sums in
 * roubles. The caller builds it through newInstance, which packs the cheque under DETAIL_KEY.
 * onCreateView reads it back and fills a PropsHelper-driven field container.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.AdmitadCheque;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.ui.PropsHelper;
import ru.taltavia.faktura.multibank.ui.view.StateView;
import ru.taltavia.faktura.multibank.ui.view.ViewState;

public class AdmitadChequeFragment extends BaseFragment {

    private static final String DETAIL_KEY = "detail_record_key";

    /**
     * @param check деталь для отображения
     * @return экземпляр компонента
     */
    public static Fragment newInstance(AdmitadCheque check) {
        AdmitadChequeFragment fragment = new AdmitadChequeFragment();
        Bundle args = new Bundle();
        // The cheque is stored under the same key that onCreateView reads.
        args.putParcelable(DETAIL_KEY, check);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        ViewState viewState = new ViewState(root = inflater.inflate(R.layout.fragment_document, container, false)
                , savedInstanceState, false);
        // All data is already in the arguments, so content is shown immediately with no loading
        // state.
        viewState.setContentShowImmediately();
        LinearLayout propsLayout = viewState.getContent().findViewById(R.id.props);
        //контейнер для заполнения полей
        PropsHelper props = new PropsHelper(propsLayout);
        StateView stateView = viewState.getContent().findViewById(R.id.state);
        final Bundle args = getArguments();
        // With no arguments or no cheque, the screen stays with an empty field list and the state
        // view left unset.
        AdmitadCheque record = args == null ? null : args.getParcelable(DETAIL_KEY);
        if (record != null) {
            stateView.setState(record.getStatus());
            props.addPropsView(R.string.cashback_check_date, record.getDate());
            // Amount, amount for repayment and repaid amount are all shown in RUB, whatever the
            // cheque holds.
            props.addDetailSum(R.string.cashback_check_amount, record.getAmount(), Currency.RUB);
            props.addDetailSum(R.string.cashback_check_amount_recovered, record.getAmountForRepayment(), Currency.RUB);
            props.addDetailSum(R.string.cashback_check_amount_approved, record.getAmountRepayment(), Currency.RUB);
        }
        return root;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.cashback_check_title);
    }

}
