/*
 * Shows the user's phone auto-payments in a swipe-refreshable list and lets the user edit or
 * delete them. The list is loaded through GetPhoneAutoPayListRequest. PaymentsRequestListener
 * hands the result to updateList, which rebuilds the adapter and swipe helper in setData. A delete
 * goes through UpdateListener, which then reloads the whole list. The loaded list, a first-load
 * flag and the swipe state survive rotation through onSaveInstanceState, so a restored fragment
 * skips the network request.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetPhoneAutoPayListRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.PhoneAutoPayRequest;
import ru.taltavia.faktura.multibank.model.PhoneAutoPay;
import ru.taltavia.faktura.multibank.model.PhoneAutoPayList;
import ru.taltavia.faktura.multibank.ui.adapter.AutoPaymentsAdapter;
import ru.taltavia.faktura.multibank.ui.inner.SwipeOpenItemTouchHelper;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

public class AutoPaymentsFragment extends DataDroidFragment implements SwipeRefreshLayout.OnRefreshListener
        , AutoPaymentsAdapter.OnActionListener, PhoneAutoPaymentFormFragment.ListHost {

    public static final String FIRST_PAGE_LOAD = "rpage_load";

    private ViewState viewState;
    private RecyclerView recyclerView;
    /**
     * True until the empty list has once sent the user to the add form; this stops that redirect
     * repeating.
     */
    private boolean firstLoad;
    private PhoneAutoPayList phoneAutoPayList;
    private SwipeOpenItemTouchHelper swipeHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_auto_payments,
                container, false);
        viewState = new ViewState(root, savedInstanceState, true);

        // Pull-to-refresh on the content area calls back into onRefresh.
        viewState.settingSwipeRefreshLayout(ru.taltavia.faktura.fab.R.id.content, savedInstanceState, this);

        recyclerView = root.findViewById(R.id.recycler);

        // A fresh start counts as a first load. After restore, the saved flag decides.
        firstLoad = savedInstanceState == null || savedInstanceState.getBoolean(FIRST_PAGE_LOAD);
        phoneAutoPayList = savedInstanceState == null ? null
                : savedInstanceState.getParcelable("saved_bundle_data");

        if (phoneAutoPayList == null) {
            // With no saved list the data is fetched with a progress indicator. Otherwise the
            // saved state is passed on so the swipe helper can restore open rows.
            requestInfo(true);
        } else {
            setData(savedInstanceState);
        }

        return root;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.auto_payments);
    }

    @Override
    public void onRefresh() {
        // The swipe gesture refreshes without the progress indicator requested on first load.
        requestInfo(false);
    }

    @Override
    public void requestInfo(boolean progress) {
        PaymentsRequestListener listener = new PaymentsRequestListener(this);
        sendRequest(new GetPhoneAutoPayListRequest().addListener(listener), progress);
    }

    protected void updateList(PhoneAutoPayList list) {
        phoneAutoPayList = list;
        // Null state: after a reload, previously opened swipe rows are not restored.
        setData(null);
    }

    private void setData(Bundle savedInstanceState) {
        List<PhoneAutoPay> list = phoneAutoPayList.getPhoneAutoPayList();
        // On the first load only, a missing or empty list opens the form in add mode (null item,
        // true flag). The list is still built below, so returning shows the empty list.
        if (firstLoad && (list == null || list.isEmpty())) {
            // переходим на экран добавления
            innerClick(PhoneAutoPaymentFormFragment.newInstance(null, this, true));
            firstLoad = false;
        }
        AutoPaymentsAdapter adapter = new AutoPaymentsAdapter(this, phoneAutoPayList.getPhoneAutoPayList());
        recyclerView.setAdapter(adapter);
        // A new helper is created on every data update, replacing the previous one.
        swipeHelper = SwipeOpenItemTouchHelper.createOperationActionsHelper(recyclerView, savedInstanceState);
        viewState.setContentShow();
    }

    @Override
    public void deleteAutoPay(PhoneAutoPay info) {
        // The list is not changed locally. The server result triggers a full reload through
        // UpdateListener.
        sendRequest(PhoneAutoPayRequest.delete(info.getId())
                .addListener(new UpdateListener(this)));
    }

    @Override
    public void editAutoPay(PhoneAutoPay phoneAutoPay) {
        innerClick(PhoneAutoPaymentFormFragment.newInstance(phoneAutoPay, this, false));
    }

    @Override
    public void onOpen(PhoneAutoPay info) {
        // Opening a row has the same effect as editing it.
        editAutoPay(info);
    }

    @Override
    public ViewState getViewState() {
        return viewState;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(FIRST_PAGE_LOAD, firstLoad);
        // Saving the list lets onCreateView rebuild the screen without a new request.
        outState.putParcelable("saved_bundle_data", phoneAutoPayList);
        if (swipeHelper != null) {
            swipeHelper.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_auto_payment", null);
    }

    protected static class UpdateListener extends OverContentRequestListener<AutoPaymentsFragment> {

        UpdateListener(AutoPaymentsFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            // Any successful change reloads the list with a progress indicator.
            fragment.requestInfo(true);
        }
    }

    protected static class PaymentsRequestListener extends InsteadOfContentRequestListener<AutoPaymentsFragment> {
        PaymentsRequestListener(AutoPaymentsFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle bundle) {
            // The list is read from the result bundle under this key and replaces the current
            // data.
            PhoneAutoPayList info = bundle.getParcelable("json/getPhoneAutoPayList");
            fragment.updateList(info);
        }
    }

}
