/*
 * Lists services with their notification subscriptions and a switch for SMS notifications.
 * onCreateView either restores the SubscriptionNotifications saved in state or requests them.
 * Loads, refreshes, swipe deletes and saves in the form fragment (through ListHost) all end in
 * updateSubscriptions, which stores the data and rebuilds the view in setData. The SMS switch
 * sends a request on each user toggle, and its listener stores the server's answer and sets the
 * switch again without firing the request. Editing or opening an item pushes a
 * SubscriptionFormFragment whose target is this fragment.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetSubscriptionNotificationsRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.SetSubscriptionNotificationBySmsRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.SetSubscriptionNotificationsRequest;
import ru.taltavia.faktura.multibank.model.Subscription;
import ru.taltavia.faktura.multibank.model.SubscriptionNotifications;
import ru.taltavia.faktura.multibank.ui.adapter.SubscriptionsAdapter;
import ru.taltavia.faktura.multibank.ui.inner.SwipeOpenItemTouchHelper;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

public class SubscriptionsFragment extends DataDroidFragment
        implements SwipeRefreshLayout.OnRefreshListener, CompoundButton.OnCheckedChangeListener,
        SubscriptionsAdapter.OnActionListener, SubscriptionFormFragment.ListHost {

    /**
     * Handles the first load and pull-to-refresh; the result replaces the whole data set.
     */
    protected static class ServicesRequestListener extends InsteadOfContentRequestListener<SubscriptionsFragment> {
        ServicesRequestListener(SubscriptionsFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle result) {
            fragment.updateSubscriptions(result.<SubscriptionNotifications>getParcelable("json/getSubscriptionNotifications"));
        }
    }

    protected static class BySmsRequestListener extends OverContentRequestListener<SubscriptionsFragment> {
        BySmsRequestListener(SubscriptionsFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle result) {
            // Stores the flag the server returned, not the tapped value, so the switch then shows
            // the server's state.
            fragment.subscriptionNotifications.setNotificationBySMS(result.getBoolean("json/setNotificationBySMS"));
            fragment.updateReceiveNotificationsBySms();
        }
    }

    /**
     * After a swipe delete the server returns the updated data, which replaces the list.
     */
    protected static class UpdateListener extends OverContentRequestListener<SubscriptionsFragment> {

        UpdateListener(SubscriptionsFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle result) {
            fragment.updateSubscriptions(result.<SubscriptionNotifications>getParcelable("json/setSubscriptionNotifications"));
        }
    }

    private ViewState viewState;
    private RecyclerView recyclerView;
    private SwipeOpenItemTouchHelper swipeHelper;

    private TextView lastUpdateView;
    private CompoundButton receiveNotificationsView;
    /**
     * Shared by setData, the switch and the listeners; null until the first load, saved and
     * restored under "saved_bundle_data".
     */
    private SubscriptionNotifications subscriptionNotifications;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_subscriptions, container, false);
        viewState = new ViewState(rootView, savedInstanceState, true);
        viewState.settingSwipeRefreshLayout(ru.taltavia.faktura.fab.R.id.content, savedInstanceState, this);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        lastUpdateView = (TextView) rootView.findViewById(R.id.last_update_time);
        receiveNotificationsView = (CompoundButton) rootView.findViewById(R.id.receive_notifications);
        // Restored data avoids a network request; setData gets the saved state so the swipe helper
        // can restore its own state.
        subscriptionNotifications = savedInstanceState == null ? null
                : savedInstanceState.<SubscriptionNotifications>getParcelable("saved_bundle_data");
        if (subscriptionNotifications == null) {
            // The first load passes true for showProgress; pull-to-refresh passes false.
            requestInfo(true);
        } else {
            setData(savedInstanceState);
        }
        return rootView;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.subscriptions);
    }

    @Override
    public void onRefresh() {
        requestInfo(false);
    }

    @Override
    public void updateSubscriptions(SubscriptionNotifications data) {
        this.subscriptionNotifications = data;
        // A null bundle means the new swipe helper starts without saved state.
        setData(null);
    }

    private void setData(Bundle savedInstanceState) {
        // Null data, a missing services list and an empty one all show the empty message and skip
        // the adapter.
        if (subscriptionNotifications == null || subscriptionNotifications.getServices() == null ||
                subscriptionNotifications.getServices().isEmpty()) {
            viewState.setEmptyShow(R.string.no_subscriptions_available);
            return;
        }

        // The last update time and the SMS switch are shown only when hasSubscriptions is true.
        if (subscriptionNotifications.hasSubscriptions()) {
            // An empty time clears the text; otherwise it is put into the
            // subscriptions_last_update string and shown as HTML.
            lastUpdateView.setText(TextUtils.isEmpty(subscriptionNotifications.getLastUpdateTimeMsk()) ? null :
                    UiUtils.getHtmlFromString(getString(R.string.subscriptions_last_update,
                            subscriptionNotifications.getLastUpdateTimeMsk())));
            receiveNotificationsView.setVisibility(View.VISIBLE);
            updateReceiveNotificationsBySms();
        } else {
            lastUpdateView.setText(null);
            receiveNotificationsView.setVisibility(View.GONE);
        }
        // Every call builds a new adapter and a new swipe helper, replacing the one
        // onSaveInstanceState saves.
        recyclerView.setAdapter(new SubscriptionsAdapter(this, subscriptionNotifications.getServices()));
        swipeHelper = SwipeOpenItemTouchHelper.createOperationActionsHelper(recyclerView, savedInstanceState);
        viewState.setContentShow();
    }

    private void updateReceiveNotificationsBySms() {
        // The listener is removed while the checked state is set in code; otherwise each data
        // update would send a SetSubscriptionNotificationBySmsRequest.
        receiveNotificationsView.setOnCheckedChangeListener(null);
        receiveNotificationsView.setChecked(subscriptionNotifications.isNotificationBySMS());
        receiveNotificationsView.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean value) {
        // Sent on each toggle; if the message is cancelled, onCancelButtonClicked puts the switch
        // back to the stored value.
        sendRequest(new SetSubscriptionNotificationBySmsRequest(value)
                .addListener(new BySmsRequestListener(this)));
    }

    private void requestInfo(boolean showProgress) {
        sendRequest(new GetSubscriptionNotificationsRequest()
                .addListener(new ServicesRequestListener(SubscriptionsFragment.this)), showProgress);
    }

    /**
     * Метод для сброса состояния чекбокса "Получать уведомления по SMS",
     * когда нажали на кнопку "Отменить" в сообщении
     */
    @Override
    public boolean onCancelButtonClicked(int action) {
        // Resets the switch from the stored data, which is unchanged because no server answer was
        // applied.
        updateReceiveNotificationsBySms();
        return super.onCancelButtonClicked(action);
    }

    @Override
    public void deleteSubscription(String serviceCode, Subscription subscription) {
        // Deletes straight from the list without opening the form; the returned data goes to
        // UpdateListener.
        sendRequest(SetSubscriptionNotificationsRequest.delete(serviceCode, subscription.getSubscriptionId())
                .addListener(new UpdateListener(this)));
    }

    @Override
    public void editSubscription(String serviceCode, String serviceTitle, Subscription subscription) {
        // Passing this as target lets the form's ActionRequestListener call updateSubscriptions
        // here.
        innerClick(SubscriptionFormFragment.newInstance(serviceTitle, serviceCode, subscription, this));
    }

    @Override
    public void onOpen(String serviceCode, String serviceTitle, Subscription subscription) {
        editSubscription(serviceCode, serviceTitle, subscription);
    }

    @Override
    public ViewState getViewState() {
        return viewState;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("saved_bundle_data", subscriptionNotifications);
        // swipeHelper is null until setData has shown content.
        if (swipeHelper != null) swipeHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_subscriptions", null);
    }
}
