/*
 * Base class for screens that search on a server as the user types. onSearchTextChanged debounces
 * the input through a Handler, handleMessage sends the request built by the subclass, and
 * onContentChanged chooses between the result list, a progress state or nothing, depending on
 * lastResultString and pending requests. Subclass listeners update lastResultString when results
 * arrive. Recent searches are kept in a list sized by getRecentSize and stored as a JSON array in
 * shared preferences under getRecentKey; all recent-search handling is skipped when the size is 0.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.adapter.SearchByServerAdapter;
import ru.taltavia.faktura.multibank.ui.dialog.DeleteRecentDialog;
import ru.taltavia.faktura.multibank.ui.inner.FixedArrayList;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.network.request.Request;

public abstract class SearchByServerFragment extends DataDroidFragment implements DeleteRecentDialog.OnDeleteListener,
		SearchByServerAdapter.Listener, Handler.Callback {

	/**
	 * Debounce delay in milliseconds before a typed search is sent.
	 */
	protected static final long REQUEST_SEARCH_DELAY = 1000;

	protected static final int MSG_SEARCH = 1;

	protected SearchByServerAdapter adapter;

	protected ArrayList<String> recentSearches;

	protected Handler requestHandler = new Handler(this);

	protected ViewState viewState;

	protected String lastResultString;

	protected void onSearchTextChanged(String s, boolean forceRequest) {
		s = s.trim();
		// Cancels any pending search, so when typing continues only the last change within the
		// delay sends a request.
		requestHandler.removeMessages(MSG_SEARCH);
		// For example, with a minimum of 3 symbols, "ab" only refreshes the content, while "abc"
		// schedules a request after 1000 ms, or at once when forced.
		if (s.length() >= adapter.getMinSymbolsForSearch()) {
			if (forceRequest) {
				editRecentSearch(s, false);
			}
			// If the text equals the last searched string, the results are already current, so no
			// new request is sent.
			if (!s.equals(lastResultString)) {
				requestHandler.sendEmptyMessageDelayed(MSG_SEARCH, forceRequest ? 0L : REQUEST_SEARCH_DELAY);
				viewState.setProgressShowImmediately();
			} else {
				onContentChanged();
			}
		} else
			if (forceRequest) {
				// A forced search on text that is too short shows a hint with the minimum symbol
				// count.
				viewState.setEmptyShowImmediately(getString(R.string.search_hint, adapter.getMinSymbolsForSearch()));
			} else {
				onContentChanged();
			}
	}

	@Override
	public boolean handleMessage(final Message msg) {
		if (msg.what == MSG_SEARCH) {
			// Clearing lastResultString stops onContentChanged from treating old results as
			// current while the new request runs, and clearing requestList leaves only this
			// request listed.
			lastResultString = "";
			requestList.clear();
			// Reads the search text again at send time, so text typed during the delay is
			// included.
			Request request = getRequest(getSearchString());
			requestManager.execute(request);
			requestList.add(request);
		}
		return false;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(getLayout(), container, false);

		int recentSize = getRecentSize();
		// A size of 0 leaves recentSearches null, which turns off filling, editing and saving of
		// recent searches.
		recentSearches = recentSize == 0 ? null : new FixedArrayList<String>(recentSize);
		fillRecentSearches();

		viewState = new ViewState(view, savedInstanceState, false, R.drawable.empty_search);
		RecyclerView content = (RecyclerView) viewState.getContent();
		adapter = getAdapter();
		content.setAdapter(adapter);
		content.setLayoutManager(new LinearLayoutManager(getContext()));
		onContentChanged();
		return view;
	}

	protected abstract SearchByServerAdapter getAdapter();

	protected abstract int getLayout();

	@Override
	public ViewStateInterface getViewState() {
		return viewState;
	}

	@Override
	public void deleteItem(String item) {
		DeleteRecentDialog dialog = DeleteRecentDialog.newInstance(item);
		dialog.setTargetFragment(this, 42);
		dialog.show(getActivity().getSupportFragmentManager(), "up");
	}

	@Override
	public void onItemClick(final Object item) {
		// Choosing a result saves the current search text as a recent search.
		editRecentSearch(getSearchString(), false);
	}

	@Override
	public void onDelete(final String item) {
		editRecentSearch(item, true);
		onContentChanged();
	}

	protected void onContentChanged() {
		String s = getSearchString();
		// Shows the list when the results match the current text or the text is empty; otherwise
		// it shows progress if a request is listed and hides everything if not.
		if (s.equals(lastResultString) || s.isEmpty()) {
			adapter.setItems(recentSearches);
			adapter.notifyDataSetChanged();
			viewState.setContentShowImmediately();
		} else
			if (!requestList.isEmpty()) {
				viewState.setProgressShowImmediately();
			} else {
				viewState.hideAll();
			}
	}

	protected abstract Request getRequest(String search);

	protected abstract String getSearchString();

	protected abstract String getRecentKey();

	protected abstract int getRecentSize();

	protected void fillRecentSearches() {
		if (recentSearches == null)
			return;
		String keep = FakturaApp.getPrefs().getString(getRecentKey(), null);
		// A stored value that is not a valid JSON array is reported to crashlytics and removed, so
		// it is not parsed again on the next start.
		if (!TextUtils.isEmpty(keep)) {
			try {
				JSONArray array = new JSONArray(keep);
				for (int i = 0; i < array.length(); i++)
					recentSearches.add(i, (String) array.get(i));
			} catch (JSONException e) {
				FakturaApp.crashlytics.recordException(e);
				FakturaApp.getPrefs().edit().remove(getRecentKey()).apply();
			}
		}
	}

	protected void editRecentSearch(final String item, final boolean remove) {
		if (recentSearches == null)
			return;
		if (remove) {
			recentSearches.remove(item);
		} else {
			recentSearches.add(item);
		}
		// Rewrites the whole list to preferences after every change, so the stored copy always
		// matches the list in memory.
		JSONArray array = new JSONArray(recentSearches);
		FakturaApp.getPrefs().edit().putString(getRecentKey(), array.toString()).apply();
	}
}
