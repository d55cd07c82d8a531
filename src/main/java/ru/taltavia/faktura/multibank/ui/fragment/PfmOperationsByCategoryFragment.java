/*
 * Lists the operations of one PFM category given by the "pfm_legend" argument, applying the
 * product and period from the arguments to the inherited filter. The progress bar takes the
 * legend's color, and the list has no trailing empty row and no totals.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.taltavia.faktura.multibank.model.PfmLegend;

public class PfmOperationsByCategoryFragment extends PfmOperationsFragment {
    private PfmLegend pfmLegend;

    @Override
    protected String getPfmCategoryCode() {
        return pfmLegend == null ? null : pfmLegend.getCategoryCode();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // The arguments must be present; a missing legend only makes the category code null.
        pfmLegend = args.getParcelable("pfm_legend");

        filter.setProductId(args.getString("product"), false);
        filter.setPeriod(args.getString("begin_of_period"), args.getString("end_of_period"), null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (pfmLegend != null) {
            viewState.setProgressBarColor(pfmLegend.getColor());
        }

        return view;
    }

    @Override
    protected boolean addEmptyRowInEnd() {
        return false;
    }

    @Override
    protected boolean needTotals() {
        return false;
    }
}
