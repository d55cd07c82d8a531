/*
 * Shows the user's message history as an endlessly scrolling list loaded page by page through
 * request objects. One messages list is shared with the adapter: each page response appends to it,
 * and a page-1 response clears it first. The scroll listener asks for the next page, and it uses
 * requestList and the adapter's progress footer to decide whether loading is underway or the data
 * has ended. Messages and scroll state are saved in the instance bundle so a restore skips the
 * first request.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.PageRequest;
import ru.taltavia.faktura.multibank.model.Message;
import ru.taltavia.faktura.multibank.ui.EndlessScrollListener;
import ru.taltavia.faktura.multibank.ui.adapter.EndlessAdapter;
import ru.taltavia.faktura.multibank.ui.adapter.MessagesAdapter;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.request.Request;

public class NotificationsFragment extends DataDroidFragment implements SwipeRefreshLayout.OnRefreshListener {

	private SwipeRefreshLayout swipeLayout;
	private ViewState viewState;
	private RecyclerView recyclerView;
	private ArrayList<Message> messages;
	private EndlessScrollListener scrollListener;

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_notifications, container, false);
		view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.fr_bg));
		viewState = new ViewState(view, savedInstanceState, true, R.drawable.empty_notifications);
		swipeLayout = UiUtils.settingSwipeRefreshLayout(view, ru.taltavia.faktura.fab.R.id.content, this);
		recyclerView = viewState.getContent().findViewById(R.id.list);
		messages = new ArrayList<>();
		recyclerView.setAdapter(new MessagesAdapter(getActivity(), messages));
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(linearLayoutManager);
		scrollListener = new EndlessScrollListener(linearLayoutManager, savedInstanceState) {
			@Override
			public void onLoadMore(int currentPage) {
				setMessagesRequest(currentPage);
			}

			@Override
			public boolean isLoading() {
				// Reports loading whenever requestList holds any page request that did not return
				// with an error.
				return !containsPageRequestsOnlyWithError();
			}

			@Override
			public boolean isDataEnd() {
				// Data ends once setData has turned the adapter's progress footer off after an
				// empty page.
				return !((EndlessAdapter) recyclerView.getAdapter()).isShowProgress();
			}
		};
		recyclerView.addOnScrollListener(scrollListener);
		ArrayList<Message> savedData = null;
		if (savedInstanceState != null) {
			savedData = savedInstanceState.getParcelableArrayList("saved_bundle_data");
		}
		// Only a fresh start requests page 1. A restored list is shown as is.
		if (savedData == null) {
			setMessagesRequest(1);
		} else {
			setData(savedData);
		}
		return view;
	}

	@Override
	public void setTitle() {
		setTitle(R.string.notifications);
	}

	@Override
	public void onRefresh() {
		viewState.setProgressAdd();
		// Resetting the item count lets the scroll listener track counts from scratch. The page-1
		// reply clears the old messages in the listener.
		scrollListener.previousTotalItemCount = 0;
		setMessagesRequest(1);
	}

	private void setMessagesRequest(int page) {
		Request request = PageRequest.getMessageHistory(page);
		request.addListener(new MessagesRequestListener(this, swipeLayout));
		requestManager.execute(request);
		// The request is kept in requestList because the scroll listener's loading check reads it.
		requestList.add(request);
	}

	/**
	 * Returns true for an empty list as well, since the loop then finds nothing to refute it.
	 */
	protected boolean containsPageRequestsOnlyWithError() {
		for (Request request : requestList) {
			if (request instanceof PageRequest && !request.isReturnWithError()) {
				return false;
			}
		}
		return true;
	}

	private void setData(List<Message> data) {
		EndlessAdapter adapter = ((EndlessAdapter) recyclerView.getAdapter());
		// An empty page shows the empty state only when nothing was loaded before. In every case
		// it stops the progress footer, which ends further paging.
		if (data.isEmpty()) {
			if (messages.isEmpty()) {
				viewState.setEmptyShow(R.string.no_messages);
			}
			adapter.setNeedProgress(false);
		} else {
			messages.addAll(data);
			viewState.emptyHide();
		}
		adapter.notifyDataSetChanged();
		viewState.progressHide();
		viewState.contentShow();
	}

	@Override
	public ViewState getViewState() {
		return viewState;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (messages != null) {
			outState.putParcelableArrayList("saved_bundle_data", messages);
		}
		scrollListener.saveState(outState);
	}

	@Override
	public void onScreenView() {
		Analytics.onScreenView("screen_push", null);
	}

	protected static class MessagesRequestListener extends InsteadOfContentRequestListener<NotificationsFragment> {
		MessagesRequestListener(NotificationsFragment messagesFragment, SwipeRefreshLayout swipeLayout) {
			super(messagesFragment, swipeLayout);
		}

		@Override
		public void setBundle(Bundle data) {
			int pageR = data.getInt("page.extra.page");
			// Page 1 means a first load or a refresh, so the old messages are cleared before this
			// page is appended instead of being duplicated.
			if (pageR == 1) {
				fragment.messages.clear();
			}
			ArrayList<Message> messagePageResponse = data.getParcelableArrayList("saved_bundle_data");
			fragment.setData(messagePageResponse);
		}
	}
}
