/*
 * Provides a searchable list screen as an abstract fragment. Subclasses own the data and the
 * adapter: addAllItems fills the full list and createFiltereList narrows it for a query. This
 * class calls them as the text changes, refreshes the adapter, and toggles the clear button and
 * the empty view. Title and empty-state text come from the arguments built by getParams.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.fragment.BaseFragment;
import ru.taltavia.faktura.multibank.util.analytics.AnalyticsScreen;

public abstract class FilterDialog extends BaseFragment implements View.OnClickListener, AnalyticsScreen {
	private static final String TITLE_STRING_KEY = "title_s_key";
	private static final String EMPTY_ID_KEY = "empty_id_key";

	/**
	 * Subclasses must pass this bundle to setArguments, because onCreateView and setTitle read
	 * both keys and assume they are present.
	 */
	protected static Bundle getParams(String stringTitle, int idEmptyText) {
		Bundle args = new Bundle();
		args.putString(TITLE_STRING_KEY, stringTitle);
		args.putInt(EMPTY_ID_KEY, idEmptyText);
		return args;
	}
	protected abstract RecyclerView.Adapter getAdapter();
	protected abstract void createFiltereList(String filter);
	protected abstract void addAllItems();
	protected abstract int getSelectedPosition();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		@SuppressLint("InflateParams")
        View content = View.inflate(getActivity(), R.layout.fragment_filter, null);
		RecyclerView list = (RecyclerView) content.findViewById(R.id.content);
        list.setLayoutManager(new LinearLayoutManager(getContext()));

		final View emptyView = content.findViewById(R.id.empty);
		final View clearBtn = content.findViewById(R.id.clear_btn);
		final TextView filter = (TextView) content.findViewById(R.id.filter);

		((TextView)emptyView.findViewById(R.id.empty_text)).setText(getArguments().getInt(EMPTY_ID_KEY));
		((ImageView)emptyView.findViewById(R.id.empty_img)).setImageResource(R.drawable.empty_search);
        // The full list is filled before the adapter is fetched and attached, and before
        // setSelection, so the selected position refers to loaded items.
        addAllItems();
		final RecyclerView.Adapter adapter = getAdapter();
		list.setAdapter(adapter);

        setSelection(list);

		filter.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable str) {
				// Example: typing "ab" shows the clear button and filters by "ab". Deleting back
				// to an empty field hides the button and restores the full list.
				if (str.length() > 0) {
					clearBtn.setVisibility(View.VISIBLE);
					createFiltereList(str.toString());
				} else {
					clearBtn.setVisibility(View.GONE);
					addAllItems();
				}
				// The adapter is refreshed after every change. The empty view shows only when no
				// items remain.
				adapter.notifyDataSetChanged();
				emptyView.setVisibility(adapter.getItemCount() != 0 ? View.GONE : View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		clearBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Setting null empties the field, which runs afterTextChanged with empty text and
				// so restores the full list.
				filter.setText(null);
			}
		});

		return content;
	}

	@Override
	public void setTitle() {
		setTitle(getArguments().getString(TITLE_STRING_KEY));
	}

	private void setSelection(RecyclerView listView) {
		int selection = getSelectedPosition();
		// -1 means nothing is selected. Any other value only scrolls the list to that position and
		// does not mark it.
		if (selection != -1) {
            listView.scrollToPosition(selection);
		}
	}
}
