package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetStatementRequest;
import ru.taltavia.faktura.multibank.model.Account;
import ru.taltavia.faktura.multibank.model.Card;
import ru.taltavia.faktura.multibank.model.Operation;
import ru.taltavia.faktura.multibank.model.StatementResult;
import ru.taltavia.faktura.multibank.ui.adapter.StatementAdapter;
import ru.taltavia.faktura.multibank.ui.dialog.DetailStatementPopup;

/**
 * Выписка по счёту, а если в аргументах есть карта - по карте
 */
public class CardStatementFragment extends StatementFragment implements StatementAdapter.ClickListener {

    private Account account;
    private Card card;
    private StatementResult result;

    /**
     * @param account счёт, null - выписка недоступна
     */
    public static CardStatementFragment newInstance(Account account) {
        CardStatementFragment fragment = new CardStatementFragment();
        Bundle args = new Bundle();
        args.putParcelable("product_info_key", account);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        account = AccountDetailFragment.getAccount(getArguments());
        card = CardDetailFragment.getCard(getArguments());
    }

    @Override
    protected boolean allowStatement() {
        return account != null && (card == null || card.isAllowStatement());
    }

    @Override
    protected boolean allowPeriod() {
        return card == null || card.isCanChoosePeriodInStatement();
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        return new StatementAdapter(this, header, result, card != null, false);
    }

    @Override
    protected void setRequest(Date dateStart, Date dateEnd) {
        sendRequest(new GetStatementRequest(account.getId(), card == null ? null : card.getAuxInfoCode(),
                dateStart, dateEnd).addListener(new StatementListener(this)));
    }

    private void setResult(StatementResult statement) {
        result = statement;
        if (result == null || result.isEmpty()) {
            viewState.setEmptyShow(R.string.no_operations);
        } else {
            viewState.setContentShow();
            selectPeriod.setPfmAmounts(result.getIncoming(), result.getExpenses(), account.getCurrency());
        }
        recyclerView.setAdapter(getAdapter());
    }

    @Override
    public View getViewStateView() {
        return viewState.getContainer();
    }

    @Override
    public void onOperationClick(Operation operation) {
        showDialog(DetailStatementPopup.newInstance(operation, account.getCurrency()));
    }

    protected static class StatementListener extends InsteadOfContentRequestListener<CardStatementFragment> {

        StatementListener(CardStatementFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle bundle) {
            fragment.setResult(bundle.getParcelable(GetStatementRequest.BUNDLE_EXTRA_STATEMENT_RESPONSE));
        }
    }
}
