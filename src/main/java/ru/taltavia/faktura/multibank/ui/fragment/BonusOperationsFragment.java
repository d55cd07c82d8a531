/*
 * Lists operations for one loyalty id: newInstance stores the id in the argument bundle, onCreate
 * reads it back into loyaltyId, and createOperationsRequest adds it to the request built by the
 * parent class.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.request.PfmTapeRequest;

public class BonusOperationsFragment extends PfmEndlessFragment {
    private long loyaltyId;
    /**
     * Key shared by newInstance and onCreate for storing and reading the id.
     */
    private static final String LOYALTY_ID = "li";

    public static Fragment newInstance(long loyaltyId) {
        BonusOperationsFragment fragment = new BonusOperationsFragment();

        Bundle bundle = new Bundle();
        bundle.putLong(LOYALTY_ID, loyaltyId);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments, as when the fragment is built directly instead of through
        // newInstance, loyaltyId keeps its default 0.
        if (args != null) {
            loyaltyId = args.getLong(LOYALTY_ID);
        }
    }

    @Override
    protected PfmTapeRequest createOperationsRequest() {
        PfmTapeRequest request = super.createOperationsRequest();
        // Both appends use the id read in onCreate, so they pass 0 if it was never set.
        request.appendCashbackAvailable(loyaltyId);
        request.appendAccruedBonus(loyaltyId);
        return request;
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_recycler_nested;
    }

    @Override
    protected boolean isNestedScrollView() {
        return true;
    }
}
