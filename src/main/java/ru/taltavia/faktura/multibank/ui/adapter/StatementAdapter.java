/*
 * Lays out a card or account statement as an optional header, a holds section, an operations
 * section and an optional trailing empty row. Each non-empty section takes one title row plus its
 * entries. The class overrides the list selection and position mapping of OperationAdapter, so
 * that the inherited binding reads entries from the holds or the operations list of the
 * StatementResult. Taps are resolved to an Operation and passed to the ClickListener.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.AdapterOperation;
import ru.taltavia.faktura.multibank.model.Operation;
import ru.taltavia.faktura.multibank.model.OperationsByDate;
import ru.taltavia.faktura.multibank.model.StatementResult;
import ru.taltavia.faktura.multibank.ui.view.PfmImageView;

public class StatementAdapter extends OperationAdapter<Operation> {

    /**
     * These counts include the section title row, and a count stays 0 when its list is empty, so
     * that section disappears.
     */
    private int operationsCount;
    private int holdsCount;
    private ClickListener listener;
    private StatementResult result;
    private boolean cardOperations;

    public StatementAdapter(ClickListener listener, View header, StatementResult result, boolean cardOperations, boolean needHideDate) {
        super(listener.getContext(), null, header, needHideDate, true);
        this.listener = listener;
        this.result = result;
        this.cardOperations = cardOperations;
        if (result != null) {
            if (!result.getOperations().isEmpty()) {
                // For example, 2 holds and 5 operations give holdsCount 3 and operationsCount 6.
                operationsCount = result.getOperations().size() + 1;
            }
            if (!result.getHolds().isEmpty()) {
                holdsCount = result.getHolds().size() + 1;
            }
        }
    }

    @Override
    protected List<Operation> getDataList(int position) {
        // With headerOffset 1 and holdsCount 3, positions 2 and 3 read holds, position 4 is the
        // operations title, and position 5 onward reads operations.
        return position < 2 + holdsCount ? result.getHolds() : result.getOperations();
    }

    @Override
    protected int checkPos(int position) {
        // Removes the section title and header rows to get a list index; in the same example,
        // position 3 gives holds index 1, and position 5 gives operations index 0 (5-1-3-1).
        return position < 2 + holdsCount ? position - 1 - headerOffset : position - 1 - holdsCount - headerOffset;
    }

    @Override
    protected void updatePfmIconBg(AdapterOperation o, PfmImageView icon, ImageView leftIcon) {
        // Statement rows always clear the category icon background by passing null.
        icon.updateBg(null);
    }

    @Override
    protected View getViewStateView() {
        return listener.getViewStateView();
    }

    /**
     * Chooses between card and account wording. It returns 0 for positions that are not titles,
     * and only title positions reach this method.
     */
    private int getTitle(int position) {
        if (position == 1 && holdsCount > 0) {
            return cardOperations ? R.string.card_statement_holds : R.string.account_statement_holds;
        } else if (position == holdsCount + 1) {
            return cardOperations ? R.string.card_statement_operations : R.string.account_statement_operations;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // section title row (holds / operations)
        if (getItemViewType(position) != TYPE_TITLE) {
            super.onBindViewHolder(holder, position);
        } else {
            HeaderHolder h = (HeaderHolder) holder;
            // The second argument is true only for the title at position 1, which is the first
            // section title.
            h.setText(h.itemView.getContext().getString(getTitle(position)), position == 1);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The order of checks matters here: header, then the placeholder when both sections are
        // empty, then the two title rows, then the trailing row, and only then data versus date
        // rows.
        if (position == 0 && header != null) {
            return TYPE_HEADER;
        } else if (isEmptyDataList() && position == headerOffset) {
            return TYPE_VIEW_STATE;
        } else if (position == headerOffset || position == holdsCount + headerOffset) {
            return TYPE_TITLE;
        } else if (addEmptyRowInEnd && position == getItemCount() - 1) {
            return TYPE_ROW_IN_END;
        } else {
            return OperationsByDate.isOperation(getDataList(position), checkPos(position)) ? VIEW_TYPE_DATA : TYPE_DATE;
        }
    }

    @Override
    protected boolean isEmptyDataList() {
        return holdsCount + operationsCount == 0;
    }

    @Override
    public int getItemCount() {
        // Empty statements show the header plus one placeholder row; e.g. 3 + 6 + headerOffset 1 +
        // the trailing row gives 11.
        return isEmptyDataList() ? headerOffset + 1 : holdsCount + operationsCount + headerOffset + (addEmptyRowInEnd ? 1 : 0);
    }

    @Override
    public void onClick(View v) {
        Operation o = (Operation) getOperationByView(v);
        // Taps that do not resolve to an operation are ignored.
        if (o != null) {
            listener.onOperationClick(o);
        }
    }

    public interface ClickListener {

        Context getContext();

        View getViewStateView();

        void onOperationClick(Operation operation);

    }

    @Override
    protected String getHelperBottomText(AdapterOperation o) {
        // Statement rows never show helper text under an operation.
        return null;
    }

}
