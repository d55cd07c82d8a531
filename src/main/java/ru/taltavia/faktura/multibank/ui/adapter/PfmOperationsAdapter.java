/*
 * Specialises OperationAdapter for PfmOperation rows. It supplies the category name as the helper
 * bottom text, the PFM icon background and a hold marker. Clicks go either to a detail screen or
 * to the operation's own action, both through the owning DataDroidFragment. The fragment provides
 * the context, the view state and the navigation target, so it must be non-null when the adapter
 * is built.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.view.View;
import android.widget.ImageView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.AdapterOperation;
import ru.taltavia.faktura.multibank.model.PfmCategory;
import ru.taltavia.faktura.multibank.model.PfmOperation;
import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment;
import ru.taltavia.faktura.multibank.ui.fragment.PfmOperationDetailFragment;
import ru.taltavia.faktura.multibank.ui.view.PfmImageView;
import ru.taltavia.faktura.multibank.ui.view.ViewState;

public class PfmOperationsAdapter extends OperationAdapter<PfmOperation> {

    private DataDroidFragment fragment;

    public PfmOperationsAdapter(DataDroidFragment fragment, List<PfmOperation> dataList) {
        this(fragment, dataList, null, false, false);
    }

    public PfmOperationsAdapter(DataDroidFragment fragment, List<PfmOperation> dataList, View header, boolean showEmptyRowInEnd, boolean needHideDate) {
        super(fragment.getContext(), dataList, header, showEmptyRowInEnd, needHideDate);
        this.fragment = fragment;
    }

    @Override
    protected String getHelperBottomText(AdapterOperation o) {
        PfmCategory pfmCategory = ((PfmOperation) o).getPfmCategory();
        // Operations without a PFM category get no helper bottom text.
        return pfmCategory == null ? null : pfmCategory.getName();
    }

    @Override
    protected void updatePfmIconBg(AdapterOperation o, PfmImageView icon, ImageView leftIcon) {
        PfmOperation operation = (PfmOperation) o;
        icon.updateBg(operation.getPfmObject());
        // The left icon is shown only for operations on hold.
        leftIcon.setVisibility(operation.isHold() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected View getViewStateView() {
        ViewState viewState = (ViewState) fragment.getViewState();
        // The view state's container is returned only when its id is recycler_container; for any
        // other container the result is null.
        return viewState.getContainer().getId() == R.id.recycler_container ? viewState.getContainer() : null;
    }

    @Override
    protected List<PfmOperation> getDataList(int position) {
        // Every position returns the same list, so the position argument has no effect here.
        return dataList;
    }

    @Override
    public void onClick(View v) {
        PfmOperation o = (PfmOperation) getOperationByView(v);
        if (o == null) {
            return;
        }
        // A tap on the row body opens the detail fragment, and any other clicked view id is passed
        // to the operation's own action together with the fragment.
        switch (v.getId()) {
            case R.id.swipeable_content:
                fragment.innerClick(PfmOperationDetailFragment.newInstance(o));
                break;
            default:
                o.action(v, fragment);
        }
    }

}
