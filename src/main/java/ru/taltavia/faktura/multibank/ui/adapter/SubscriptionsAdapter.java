/*
 * Drives a recycler list of services, each an expandable group header followed by that service's
 * subscriptions as child rows. The adapter is the one click listener for each header's add button
 * and for each child's delete and edit actions. Binding stores the data a click will need in view
 * tags, and onClick reads those tags back and forwards to OnActionListener. The listener also
 * supplies the Context, so inflating depends on it returning one.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.Subscription;
import ru.taltavia.faktura.multibank.model.SubscriptionNotifications;
import ru.taltavia.faktura.multibank.ui.inner.SwipeRecyclerViewHolder;
import ru.taltavia.faktura.multibank.ui.inner.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import ru.taltavia.faktura.multibank.ui.inner.expandablerecyclerview.models.ExpandableGroup;
import ru.taltavia.faktura.multibank.ui.inner.expandablerecyclerview.viewholders.GroupViewHolder;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class SubscriptionsAdapter extends ExpandableRecyclerViewAdapter<SubscriptionsAdapter.ServiceHolder, SubscriptionsAdapter.SubscriptionHolder>
		implements View.OnClickListener {

	private List<SubscriptionNotifications.SubscriptionNotificationService> services;

	private final LayoutInflater inflater;

	private final OnActionListener listener;

	public SubscriptionsAdapter(OnActionListener listener, List<SubscriptionNotifications.SubscriptionNotificationService> services) {
		super(services);
		this.listener = listener;
		final Context context = listener.getContext();
		// Without a context the inflater stays null; getItemCount then reports zero, so no holder
		// is created and inflater is never used.
		this.inflater = context == null ? null : LayoutInflater.from(context);
		this.services = services;
	}

	@Override
	public int getItemCount() {
		// Zero whenever the inflater or the service list is missing, otherwise the count computed
		// by the expandable base adapter.
		return inflater == null || services == null ? 0 : super.getItemCount();
	}

	@Override
	public ServiceHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
		final View view = inflater.inflate(R.layout.header_for_subscription, parent, false);
		return new ServiceHolder(view, this);
	}

	@Override
	public void onBindGroupViewHolder(ServiceHolder holder, int flatPosition, ExpandableGroup group) {
		SubscriptionNotifications.SubscriptionNotificationService service =
				(SubscriptionNotifications.SubscriptionNotificationService) group;
		holder.name.setText(service.getServiceName());
		// The whole service is stored on the add button, so onClick can read its code and name
		// without looking up a position.
		holder.addBtn.setTag(service);
	}

	@Override public SubscriptionHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
		final View view = inflater.inflate(R.layout.item_subscription, parent, false);
		return new SubscriptionHolder(view, this);
	}

	@Override
	public void onBindChildViewHolder(SubscriptionHolder holder, int flatPosition, ExpandableGroup group,
									  int childIndex) {
		final SubscriptionNotifications.SubscriptionNotificationService service =
				(SubscriptionNotifications.SubscriptionNotificationService) group;

		// Hides the divider only under a service's last child, and only when that child is not the
		// final row of the whole list. For example, with two children, childIndex 1 at
		// flatPosition 5 of 8 rows hides it, while at flatPosition 7 (8 - 1) it stays visible.
		holder.divider.setVisibility(childIndex + 1 == service.getChildCount() && flatPosition != getItemCount() - 1
				? View.GONE : View.VISIBLE);
		final Subscription subscription = service.getSubscriptions().get(childIndex);

		// The accrued amount is always formatted as Currency.RUB.
		holder.amount.setSum(subscription.getAccruedAmount(), Currency.RUB);
		holder.top.setText(subscription.getAbonentName());
		holder.bottom.setText(subscription.formatAbonent());

		// The subscription, the service code and the service name are stored under three tag ids.
		// onClick fetches them with UiUtils.getTagByView under the same ids; tag_position holds
		// the service name.
		holder.itemView.setTag(R.id.tag_row, subscription);
		holder.itemView.setTag(R.id.tag_req_key, service.getServiceCode());
		holder.itemView.setTag(R.id.tag_position, service.getServiceName());
	}

	/**
	 * The add button asks for an edit with a null row, which is how a new subscription is
	 * requested for that service. Every other view is resolved through the tags set in
	 * onBindChildViewHolder: delete_btn and edit_btn map to their actions, and any other id opens
	 * the row.
	 */
	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.add_btn:
				SubscriptionNotifications.SubscriptionNotificationService service =
						(SubscriptionNotifications.SubscriptionNotificationService) v.getTag();
				listener.editSubscription(service.getServiceCode(), service.getServiceName(), null);
				break;
			default:
				// These casts match the types stored at bind time: two strings and a Subscription.
				String reqToPass = (String) UiUtils.getTagByView(v, R.id.tag_req_key);
				String posToPass = (String) UiUtils.getTagByView(v, R.id.tag_position);
				Subscription row = (Subscription) UiUtils.getTagByView(v, R.id.tag_row);
				switch (v.getId()) {
					case R.id.delete_btn:
						listener.deleteSubscription(reqToPass, row);
						break;
					case R.id.edit_btn:
						listener.editSubscription(reqToPass, posToPass, row);
						break;
					default :
						listener.onOpen(reqToPass, posToPass, row);
				}
		}
	}

	protected static class ServiceHolder extends GroupViewHolder {
		TextView name;
		TextView addBtn;

		ServiceHolder(View itemView, View.OnClickListener listener) {
			super(itemView);
			name = (TextView) itemView.findViewById(R.id.header_text);
			addBtn = (TextView) itemView.findViewById(R.id.add_btn);
			// The adapter itself is passed in as the listener, so add clicks reach
			// SubscriptionsAdapter.onClick, which reads the service from this button's tag.
			addBtn.setOnClickListener(listener);
		}
	}

	protected static class SubscriptionHolder extends SwipeRecyclerViewHolder {
		SumTextView amount;
		TextView top;
		TextView bottom;
		View divider;
		View deleteBtn;
		View editBtn;

		SubscriptionHolder(View itemView, View.OnClickListener listener) {
			super(itemView, listener);
			amount = (SumTextView) itemView.findViewById(R.id.amount);
			top = (TextView) itemView.findViewById(R.id.top);
			bottom = (TextView) itemView.findViewById(R.id.bottom);
			divider = itemView.findViewById(R.id.divider);

			// The delete and edit buttons are looked up inside actions, a view provided by
			// SwipeRecyclerViewHolder, and share the adapter's click listener.
			deleteBtn = actions.findViewById(R.id.delete_btn);
			deleteBtn.setOnClickListener(listener);

			editBtn = actions.findViewById(R.id.edit_btn);
			editBtn.setOnClickListener(listener);
		}
	}

	/**
	 * reqKey is the service code and subTitle the service name; row is null when a new
	 * subscription is requested from a header.
	 */
	public interface OnActionListener {
		Context getContext();

		void deleteSubscription(String reqKey, Subscription row);

		void editSubscription(String reqKey, String subTitle, Subscription row);

		void onOpen(String reqKey, String subTitle, Subscription row);
	}
}
